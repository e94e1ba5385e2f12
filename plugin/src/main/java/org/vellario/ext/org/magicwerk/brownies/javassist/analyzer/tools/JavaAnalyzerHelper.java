/*
 * Factories for empty Key1Set collections, one for each level of the analysis model: libraries,
 * modules, packages, classes, methods and fields. Each set takes the element's qualified name as
 * its primary key, so callers look elements up by that name. Every call builds a new set from a
 * new builder, so callers never share state.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools;

import org.vellario.ext.org.magicwerk.brownies.collections.Key1Set;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ApplicationMember;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.LibraryDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MemberDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ModuleDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.PackageDef;

public class JavaAnalyzerHelper {
	/**
	 * Libraries, modules, packages and classes take their key through
	 * ApplicationMember::getQualifiedName.
	 */
	public static Key1Set<LibraryDef, String> createLibrarySet() {
		return new Key1Set.Builder<LibraryDef, String>().withPrimaryKey1Map(ApplicationMember::getQualifiedName).build();
	}
	
	public static Key1Set<ModuleDef, String> createModuleSet() {
		return new Key1Set.Builder<ModuleDef, String>().withPrimaryKey1Map(ApplicationMember::getQualifiedName).build();
	}
	
	public static Key1Set<PackageDef, String> createPackageSet() {
		return new Key1Set.Builder<PackageDef, String>().withPrimaryKey1Map(ApplicationMember::getQualifiedName).build();
	}	
	
	public static Key1Set<ClassDef, String> createClassSet() {
		return new Key1Set.Builder<ClassDef, String>().withPrimaryKey1Map(ApplicationMember::getQualifiedName).build();
	}
	
	/**
	 * Methods and fields take their key through MemberDef::getQualifiedName instead.
	 */
	public static Key1Set<MethodDef, String> createMethodSet() {
		return new Key1Set.Builder<MethodDef, String>().withPrimaryKey1Map(MemberDef::getQualifiedName).build();
	}
	
	public static Key1Set<FieldDef, String> createFieldSet() {
		return new Key1Set.Builder<FieldDef, String>().withPrimaryKey1Map(MemberDef::getQualifiedName).build();
	}
}
