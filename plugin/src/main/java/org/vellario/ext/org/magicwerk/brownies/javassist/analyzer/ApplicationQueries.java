/*
 * Answers queries over an application model: callers set one or more input collections and
 * optional filters through chained setters, then ask for apps, classes, methods, fields, sources
 * or their parsed declarations. Each getter takes its base from the first non-null input in its
 * own order of precedence. It derives missing levels by walking up to owners or down to members,
 * collecting derived results into sets so duplicates collapse. Its own filter is applied last, and
 * a getter with no usable input throws. The source and declaration getters build on getClasses,
 * getMethods and getFields, so the class filter also narrows what they derive.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.ICollectionTools;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.sources.JavaParserTools;

/**
 * Selection of application members.
 */
public class ApplicationQueries {

	//CHECKSTYLE: OFF

	Collection<ApplicationDef> apps;
	/**
	 * Alternative inputs: which one a getter uses depends on that getter's precedence, so setting
	 * several of them does not combine them.
	 */
	Collection<ClassDef> classes;
	Collection<MethodDef> methods;
	Collection<FieldDef> fields;
	/**
	 * A null filter selects everything, both in the getters and in the matching is...Selected
	 * methods.
	 */
	Predicate<ApplicationDef> appFilter;
	Predicate<ClassDef> classFilter;
	Predicate<MethodDef> methodFilter;
	Predicate<FieldDef> fieldFilter;
	Predicate<SourceDef> sourceFilter;
	
	//CHECKSTYLE: ON
	
	public ApplicationQueries setApp(ApplicationDef app) {
		// Wraps the single app in a new list; the other inputs keep their values.
		this.apps = GapList.create(app);
		return this;
	}
	
	public ApplicationQueries setApps(Collection<ApplicationDef> apps) {
		this.apps = apps;
		return this;
	}
	
	public ApplicationQueries setClasses(Collection<ClassDef> classes) {
		this.classes = classes;
		return this;
	}
	
	public ApplicationQueries setMethods(Collection<MethodDef> methods) {
		this.methods = methods;
		return this;
	}
	
	public ApplicationQueries setFields(Collection<FieldDef> fields) {
		this.fields = fields;
		return this;
	}
	
	public ApplicationQueries setAppFilter(Predicate<ApplicationDef> appFilter) {
		this.appFilter = appFilter;
		return this;
	}
	
	public ApplicationQueries setClassFilter(Predicate<ClassDef> classFilter) {
		this.classFilter = classFilter;
		return this;
	}
	
	public ApplicationQueries setMethodFilter(Predicate<MethodDef> methodFilter) {
		this.methodFilter = methodFilter;
		return this;
	}
	
	public ApplicationQueries setFieldFilter(Predicate<FieldDef> fieldFilter) {
		this.fieldFilter = fieldFilter;
		return this;
	}
	
	public ApplicationQueries setSourceFilter(Predicate<SourceDef> sourceFilter) {
		this.sourceFilter = sourceFilter;
		return this;
	}
	
	/**
	 * Throws the error itself; the declared return type only lets callers write throw
	 * errorNoInput() so the compiler sees the branch end.
	 */
	RuntimeException errorNoInput()
	{
		throw CheckTools.error("No input defined");
	}
	
	public ApplicationDef getApp() {
		// Goes through getApps, so the app filter and the fallback from classes, methods or fields
		// apply before one app is taken.
		Collection<ApplicationDef> apps = getApps();
		return ICollectionTools.getSingle(apps);
	}
	
	/**
	 * @return apps, never null
	 */
	public Collection<ApplicationDef> getApps() {
		Collection<ApplicationDef> ads;
		if (apps != null) {
			ads = apps;
		} else {
			if (classes != null) {
				// Derived apps are the owners of the given members, gathered in a set; ten classes
				// of one application give a single entry.
				ads = classes.stream().map(m -> m.getApplication()).collect(Collectors.toSet());
			} else if (methods != null) {
				ads = methods.stream().map(m -> m.getApplication()).collect(Collectors.toSet());
			} else if (fields != null) {
				ads = fields.stream().map(m -> m.getApplication()).collect(Collectors.toSet());
			} else {
				throw errorNoInput();
			}
		}
		return appFilter != null ? ICollectionTools.filter(ads, appFilter) : ads;
	}
	
	public boolean isApplicationSelected(ApplicationDef ad) {
		return appFilter != null ? appFilter.test(ad) : true;
	}
	
	/**
	 * @return classes, never null
	 */
	public Collection<ClassDef> getClasses() {
		Collection<ClassDef> cds;
		if (apps != null) {
			// Apps take precedence over explicit classes, so a query given both apps and classes
			// reads every class of the apps.
			cds = apps.stream().flatMap(ad -> ad.getClassDefs().stream()).collect(Collectors.toSet());
		} else if (classes != null) {
			cds = classes;
		} else if (methods != null) {
			cds = methods.stream().map(m -> m.getDeclaringClass()).collect(Collectors.toSet());
		} else if (fields != null) {
			cds = fields.stream().map(m -> m.getDeclaringClass()).collect(Collectors.toSet());
		} else {
			throw errorNoInput();
		}
		return classFilter != null ? ICollectionTools.filter(cds, classFilter) : cds;
	}
	
	public boolean isClassSelected(ClassDef cd) {
		return classFilter != null ? classFilter.test(cd) : true;
	}
	
	/**
	 * @return methods, never null
	 */
	public Collection<MethodDef> getMethods() {
		Collection<MethodDef> mds;
		// An explicit method list is used as given, so the class filter does not narrow it: with
		// setMethods holding m1 and a class filter rejecting m1's class, getMethods still returns
		// m1 while getClasses is empty.
		if (methods != null) {
			mds = methods;
		} else if (fields != null) {
			// nothing to return
			mds = GapList.create();
		} else {
			// Reached only without methods and fields, so getClasses supplies the base, already
			// narrowed by the class filter, and throws when no input is set.
			mds = getClasses().stream().flatMap(cd -> cd.getMethodDefs().stream()).collect(Collectors.toSet());
		}
		return methodFilter != null ? ICollectionTools.filter(mds, methodFilter) : mds;
	}
	
	public boolean isMethodSelected(MethodDef md) {
		return methodFilter != null ? methodFilter.test(md) : true;
	}
	
	/**
	 * @return fields, never null
	 */
	public Collection<FieldDef> getFields() {
		Collection<FieldDef> fds;
		if (fields != null) {
			fds = fields;
		} else if (methods != null) {
			// nothing to return
			fds = GapList.create();
		} else {
			// Same derivation as getMethods: members of the filtered classes; a query built only
			// from methods yields an empty field list instead.
			fds = getClasses().stream().flatMap(cd -> cd.getFieldDefs().stream()).collect(Collectors.toSet());
		}
		return fieldFilter != null ? ICollectionTools.filter(fds, fieldFilter) : fds;
	}
	
	public boolean isFieldSelected(FieldDef fd) {
		return fieldFilter != null ? fieldFilter.test(fd) : true;
	}
	
	/**
	 * @return sources, never null
	 */
	public Collection<SourceDef> getSources() {
		Collection<SourceDef> sds;
		// With apps set, all their sources are taken and the class filter is not consulted;
		// otherwise sources come from the filtered classes, skipping classes without a source.
		if (apps != null) {
			sds = apps.stream().flatMap(ad -> ad.getSourceDefs().stream()).collect(Collectors.toSet());
		} else {
			sds = getClasses().stream()
					.map(cd -> cd.getSourceDef())
					.filter(sd -> sd != null)
					.collect(Collectors.toSet());
		}
		return sourceFilter != null ? ICollectionTools.filter(sds, sourceFilter) : sds;
	}
	
	public boolean isSourceSelected(SourceDef sd) {
		return sourceFilter != null ? sourceFilter.test(sd) : true;
	}
	
	/**
	 * @return compilation units, never null
	 */
	public Collection<CompilationUnit> getCompilationUnits() {
		// Composes getSources with each source's compilation unit, the predicate passing only
		// non-null units, so sources that were never parsed are left out.
		return ICollectionTools.mapFilter(getSources(), s -> s.getCompilationUnit(), cu -> (cu != null));
	}
	
	/**
	 * @return methods, never null
	 */
	public Collection<CallableDeclaration<?>> getCallableDeclarations() {
		return ICollectionTools.mapFilter(getMethods(), m -> m.getCallableDeclaration(), ce -> (ce != null));
	}
	
	/**
	 * @return fields, never null
	 */
	public Collection<FieldDeclaration> getFieldDeclarations() {
		// Walks from field to variable declarator to its enclosing field declaration, so the
		// result is narrowed by the field filter and follows the precedence rules of getFields.
		return ICollectionTools.mapFilter(getVariableDeclarators(),
				vd -> JavaParserTools.getSingleFieldDeclaration(vd), fd -> (fd != null));
	}
	
	/**
	 * @return fields, never null
	 */
	public Collection<VariableDeclarator> getVariableDeclarators() {
		return ICollectionTools.mapFilter(getFields(), f -> f.getSourceDefinition(), vd -> (vd != null));
	}
	
}
