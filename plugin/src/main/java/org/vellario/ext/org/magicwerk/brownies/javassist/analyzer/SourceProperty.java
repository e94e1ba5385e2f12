package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.regex.Pattern;

import org.vellario.ext.org.magicwerk.brownies.javassist.sources.JavaSourceTools;

/**
 * Property of a source file decided on its text, before the source is parsed: the loader records for
 * each property whether the source needs to be parsed (see ApplicationSourceLoader.getSourceProperties).
 */
public abstract class SourceProperty {

	/**
	 * @return name of property, the key of the recorded results (the simple class name)
	 */
	public String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * @param src source text
	 * @return true if the source has the property and must be parsed to evaluate it
	 */
	public abstract boolean needsParsedSource(String src);

	/**
	 * @param src source text
	 * @return source text without comments, so commented out code does not match
	 */
	public String getNormalizedSource(String src) {
		return JavaSourceTools.removeComments(src);
	}

	/**
	 * Return pattern matching an annotation by its simple or qualified name, e.g. "@Generated" or
	 * "@javax.annotation.Generated" for "javax.annotation.Generated". The match ends after the name.
	 *
	 * @param qualifiedAnnotation qualified name of annotation
	 * @return pattern matching the annotation
	 */
	public Pattern getAnnotationPattern(String qualifiedAnnotation) {
		int pos = qualifiedAnnotation.lastIndexOf('.');
		String name = Pattern.quote(qualifiedAnnotation.substring(pos + 1));
		String pkg = (pos == -1) ? "" : "(?:" + Pattern.quote(qualifiedAnnotation.substring(0, pos)) + "\\s*\\.\\s*)?";
		return Pattern.compile("@\\s*" + pkg + name + "\\b");
	}

}
