package org.vellario.ext.org.magicwerk.brownies.javassist.sources;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;

import java.nio.charset.CodingErrorAction;

import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.core.files.FileTools;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.slf4j.Logger;

/**
 * Reader for source files based on JavaParser.
 * 
 */
public class JavaParserReader {
	static final Logger LOG = LogbackTools.getLogger();

	/**
	 * The whole file is read into memory before parsing. Invalid characters are replaced rather
	 * than aborting the read.
	 */
	public CompilationUnit parseSourceFile(FilePath sourceFile) {
		String sourceText = readSourceFile(sourceFile);
		return parseSourceText(sourceText);

	}

	public String readSourceFile(FilePath sourceFile) {
		// Note: we use CodingErrorAction.REPLACE to read file even if contains invalid UTF-8 characters
		return FileTools.readFile().setFile(sourceFile).setCharsetErrorAction(CodingErrorAction.REPLACE).readText();

	}

	public CompilationUnit parseSourceText(String sourceText) {
		// Parser settings come from JavaParserTools, so text and file parsing behave the same.
		JavaParser parser = JavaParserTools.getParser();
		return JavaParserTools.parseCompilationUnit(parser, sourceText);
	}
}
