/*
 * Two SourceProperty variants that decide from raw source text whether a file needs a parsed
 * source. Both normalize the text first and then search it with an annotation regex. One matches
 * any name from a configurable list of generated annotations. The other finds SuppressWarnings and
 * checks its value text for "unused".
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools;

import java.util.regex.Pattern;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.StringTools;
import org.vellario.ext.org.magicwerk.brownies.core.regex.RegexTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.SourceProperty;
import org.vellario.ext.org.magicwerk.brownies.javassist.sources.JavaSourceParser;

/** 
 * Source file properties.
 */
public class SourceProperties {
	public static class GeneratedSourceProperty extends SourceProperty {
		/**
		 * Holds one name by default. The setter below replaces the whole list rather than adding
		 * to it.
		 */
		IList<String> generatedAnnotations = GapList.create("javax.annotation.Generated");

		public GeneratedSourceProperty setGeneratedAnnotations(IList<String> generatedAnnotations) {
			this.generatedAnnotations = generatedAnnotations;
			return this;
		}
		
		@Override
		public boolean needsParsedSource(String source) {
			String src = getNormalizedSource(source);
			
			// Returns true at the first name whose pattern is found. An empty list always yields
			// false.
			for (String an : generatedAnnotations) {
				Pattern ap = getAnnotationPattern(an);
				if (RegexTools.find(ap, src)) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * SourceProperty which checks the class declaration for an annotation <code>SuppressWarnings</code>
	 * with value <code>unused</code>. 
	 */
	public static class SuppressWarningsUnusedSourceProperty extends SourceProperty {
		/**
		 * Includes the quotes so only the string literal matches, for example inside a value text
		 * like {"rawtypes", "unused"}.
		 */
		public static final String UNUSED = "\"unused\"";

		@Override
		public boolean needsParsedSource(String source) {
			String src = getNormalizedSource(source);
			
			Pattern ap = getAnnotationPattern("java.lang.SuppressWarnings");
			// endIndexOf gives the position just after the match, or -1 when the annotation is
			// absent. The substring from there starts right after the annotation name, which
			// getAnnotationValue needs.
			int index = RegexTools.endIndexOf(ap, src);
			if (index == -1) {
				return false;
			}
			String val = JavaSourceParser.getAnnotationValue(src.substring(index));
			return StringTools.contains(val, UNUSED);
		}
	}

}
