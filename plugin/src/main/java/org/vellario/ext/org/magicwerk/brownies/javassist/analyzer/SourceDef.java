package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import com.github.javaparser.ast.CompilationUnit;

import java.util.Map;

import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * Java source file of a source module. Its name is the file name, its qualified name the path
 * relative to the module (the key in ApplicationDef.getSourceDefs()).
 */
public class SourceDef extends BaseDef implements IApplicationModuleEntry {

	SourceModuleDef module;
	String relPath;

	/** Source text, null if not loaded */
	String sourceText;
	/** Result of the source properties by name (true if the property needs the parsed source) */
	Map<String, Boolean> sourcePropertyMap;
	/** Parsed source, null if not loaded */
	CompilationUnit compilationUnit;

	SourceDef(SourceModuleDef module, String relPath) {
		super(FilePath.of(relPath).getName());
		this.module = module;
		this.relPath = relPath;
	}

	@Override
	public String getTypeName() {
		return "source";
	}

	@Override
	public String getQualifiedName() {
		return relPath;
	}

	@Override
	public SourceModuleDef getModule() {
		return module;
	}

	@Override
	public FilePath getRelativePath() {
		return FilePath.of(relPath);
	}

	@Override
	public ApplicationMember getParent() {
		return module;
	}

	public String getSourceText() {
		return sourceText;
	}

	public CompilationUnit getCompilationUnit() {
		return compilationUnit;
	}

}
