package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.BodyDeclaration;

import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Tree;
import org.vellario.ext.org.magicwerk.brownies.core.graph.GraphTools;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.objects.IArray;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.Access;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.AnnotationTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectModifier;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AccessField;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AnnotationsDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ApplicationDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.IAnnotatedElement;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MemberDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ModifierDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ParameterDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerClasses;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerMethods;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection;
import org.vellario.ext.org.magicwerk.brownies.javassist.sources.JavaParserTools;
import org.vellario.ext.org.slf4j.Logger;

public class JavaCheckerTools {
	final static Logger LOG = LogbackTools.getLogger();

	/**
	 * Shared by every JavaCheckerTools instance; only allowMissingTypes is per instance.
	 */
	final static AnalyzerReflection analyzerReflection = new AnalyzerReflection();
	final static JavaAnalyzerTools javaAnalyzerTools = new JavaAnalyzerTools();

	/**
	 * Indicate whether methods like 
	 * {@link #isClassInheriting(ClassDef, String, boolean)} or 
	 * {@link #isAnnotated(ModifierDef, String)} can handle the case of a missing
	 * type (this are types referenced but not contained in the analysis, e.g. types from the JRE).
	 */
	boolean allowMissingTypes = true;

	/**
	 * Returns this for chaining. The flag changes how getClasses, getAnnotations and
	 * isClassInheriting behave.
	 */
	public JavaCheckerTools setAllowMissingTypes(boolean allowMissingTypes) {
		this.allowMissingTypes = allowMissingTypes;
		return this;
	}

	/**
	 * Which list is used depends on allowMissingTypes; isClassOrAllTypes iterates whatever this
	 * returns.
	 */
	public IList<ClassDef> getClasses(IReflection.IReferencedClasses<ClassDef> cds) {
		return allowMissingTypes ? cds.getClassObjects() : cds.getClasses().map(IReflection.IReferencedClass::getClassObject);
	}
	
	// ------------------------------------------------------------------------

	AnnotationsDef getAnnotations(IAnnotatedElement md) {
		// An element without annotation info gets a fresh AnnotationsDef only when missing types
		// are allowed; otherwise null is passed on to the caller.
		AnnotationsDef as = md.getAnnotationsDef();
		if (as == null && allowMissingTypes) {
			return new AnnotationsDef(md);
		}
		return as;
	}

	// ------------------------------------------------------------------------

	/**
	 * Returns true if the given <code>ClassDef</code> defines a main(-) method.
	 */
	protected boolean isMainClass(ClassDef cd) {
		return new AnalyzerClasses(cd).getMainMethod() != null;
	}		

	/**
	 * Returns true if the given <code>ClassDef</code> is a special class used
	 * for defining packages / modules and annotations are defined on package / module level.
	 */
	protected boolean isPackageOrModuleInfoClass(ClassDef cd) {
		return cd.isPackageInfo() || cd.isModuleInfo();
	}
	
	/**
	 * Checks whether the given <code>ClassDef</code> is an utility class, which is 
	 * the case if all its members are static.
	 * 
	 * @param cd  the given <code>ClassDef</code>
	 * @return    true if the given  <code>ClassDef</code> is an utility class
	 */
	public boolean isAllMembersStatic(ClassDef cd) {
		// A class with neither methods nor fields also counts as all-static.
		return isAllMethodsStatic(cd) && isAllFieldsStatic(cd);
	}
		
	/**
	 * Methods declared by java.lang.Object are skipped, since its instance methods would otherwise
	 * make every class fail; methods inherited from other supertypes still count.
	 */
	public boolean isAllMethodsStatic(ClassDef cd) {
		// methods inherited from java.lang.Object are not considered
		return !analyzerReflection.getAllMethods(cd).filter(md -> !md.getDeclaringClass().getName().equals("java.lang.Object"))
				.containsIf(fd -> !fd.getModifierSet().isStatic());
	}

	public boolean isAllFieldsStatic(ClassDef cd) {
		// Uses getAllFields, not only the fields declared by cd.
		return !analyzerReflection.getAllFields(cd).containsIf(fd -> !fd.getModifierSet().isStatic());
	}

	/**
	 * Checks whether class is not allowed to construct as only creator is private (singleton / utility class)
	 */
	public boolean isClassNotCreatable(ClassDef cd) {
		// Exactly one constructor, and it must be private; a class with two private constructors
		// is not reported.
		IList<MethodDef> mds = cd.getDeclaredMethods().filter(cm -> cm.isConstructor());
		return mds.size() == 1 && mds.getSingle().getAccess() == Access.PRIVATE;
	}

	/**
	 * Checks whether class is creatable (not abstract / interface and having a public constructor)
	 */
	public boolean isClassPublicCreatable(ClassDef cd) {
		// Interfaces and any other non-CLASS type are never creatable here.
		if (cd.getClassType() != ClassType.CLASS) {
			return false;
		}
		if (ReflectModifier.isAbstract(cd.getModifiers())) {
			return false;
		}
		IList<MethodDef> mds = cd.getDeclaredMethods().filter(cm -> cm.isConstructor());
		// Relies on every class having at least one constructor, since the compiler adds a default
		// one; only checked when assertions are enabled.
		assert mds.size()>0;
		// One public constructor is enough, even if others are private.
		return mds.stream().anyMatch(md -> md.getAccess() == Access.PUBLIC);
	}

	/**
	 * Checks whether class is declared final.
	 */
	public boolean isClassDeclaredFinal(ClassDef cd) {
		// Only plain classes are checked; any other type yields false.
		if (cd.getClassType() != ClassType.CLASS) {
			return false;
		}
		return ReflectModifier.isFinal(cd.getModifiers());
	}

	/**
	 * Checks whether method is declared final.
	 */
	public boolean isMethodDeclaredFinal(MethodDef md) {
		return ReflectModifier.isFinal(md.getModifiers());
	}

	/** 
	 * Returns list of fields declared in ClassDef, not considering fields generated by compiler. 
	 */
	public IList<FieldDef> getDeclaredFields(ClassDef cd) {
		// Synthetic fields, such as an inner class's reference to its outer instance, are
		// excluded.
		return cd.getDeclaredFields().filter(fd -> !fd.getModifierSet().isSynthetic());
	}

	// ------------------------------------------------------------------------

	IList<ClassDef> getClassesImplementingSerializable(ApplicationDef app) {
		// The Serializable ClassDef must be resolvable in app.
		ClassDef serializable = app.getClassDef("java.io.Serializable");
		return getClassesImplementing(serializable);
	}

	IList<ClassDef> getClassesImplementing(ClassDef id) {
		// Only subtypes of type CLASS are kept, so sub-interfaces are dropped.
		IList<ClassDef> cds = JavaAnalyzerTools.getSubTypes(id, false).filter(cd -> cd.getClassType() == ClassType.CLASS);
		return cds;
	}

	/**
	 * Checks whether ClassDef inherits from a class whose name matches a predicate.
	 */
	public boolean isClassInheritingNamePredicate(ClassDef cd, Predicate<String> classNamePredicate, boolean directly) {
		return javaAnalyzerTools.isClassInheritingNamePredicate(cd, classNamePredicate, directly);
	}
	
	/**
	 * With missing types allowed the check goes by name, so a type outside the analysis can still
	 * match; otherwise the name is first resolved to a ClassDef in cd's application.
	 */
	public boolean isClassInheriting(ClassDef cd, String className, boolean directly) {
		if (allowMissingTypes) {
			return javaAnalyzerTools.isClassInheriting(cd, className, directly);
		}

		ApplicationDef app = cd.getApplication();
		ClassDef cls = app.getClassDef(className);
		return javaAnalyzerTools.isClassInheriting(cd, cls, directly);
	}

	/**
	 * Checks whether class declaration "implements xyz" is redundant as class inherits
	 * this interface from a class or super-interface anyway.
	 */
	public boolean isImplementsRedundant(ClassDef cd, ClassDef impl) {
		// Only interfaces can be redundant.
		if(impl.getClassType() != ClassType.INTERFACE) {
			return false;
		}
		// impl must be named by cd itself, not only reached through a supertype.
		IList<ClassDef> directs = analyzerReflection.getInterfaces(cd).getClassObjects();
		if (!directs.contains(impl)) {
			return false;
		}
		// Interfaces are listed with repetitions, so a count of one means impl is reached only
		// through cd's own declaration. Example: with "implements List, Collection", Collection is
		// counted twice and is redundant.
		IList<ClassDef> all = analyzerReflection.getDuplicateInterfaces(cd).getClassObjects();
		if (all.count(impl)==1) {
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------------

	public boolean isCdiConstructionMethod(MethodDef md) {
		// An @Inject method counts both as a construction method and as an injected method.
		return isAnnotatedAny(md, "javax.annotation.PostConstruct", "javax.inject.Inject");
	}
	
	public boolean isCdiDestructionMethod(MethodDef md) {
		return isAnnotatedAny(md, "javax.annotation.PreDestroy");
	}

	/**
	 * True if the method has any CDI lifecycle, producer, observer or injection role.
	 */
	public boolean isCdiCalledMethod(MethodDef md) {
		return isCdiConstructionMethod(md) || isCdiDestructionMethod(md) ||
				isCdiProducesMember(md) || isCdiObservesMethod(md) || isCdiInjectedMethod(md);
	}

	/**
	 * A subset of isCdiCalledMethod: only producer or observer methods.
	 */
	public boolean isCdiBusinessMethod(MethodDef md) {
		return isCdiProducesMember(md) || isCdiObservesMethod(md);
	}

	public boolean isCdiProducesMember(MemberDef md) {
		return isAnnotatedAny(md, "javax.enterprise.inject.Produces");
	}

	public boolean isCdiInjectedMethod(MethodDef md) {
		return isAnnotatedAny(md, "javax.inject.Inject");
	}
	
	public boolean isCdiObservesMethod(MethodDef md) {
		return isMethodParameterAnnotated(md, "javax.enterprise.event.Observes") ||
				isMethodParameterAnnotated(md, "javax.enterprise.event.ObservesAsync");
	}

	public boolean isCdiInjectedField(FieldDef md) {
		return isAnnotatedAny(md, "javax.inject.Inject");
	}

	public boolean isEjbStartupClass(ClassDef cd) {
		return isAnnotatedAny(cd, "javax.ejb.Startup");
	}

	public boolean isEjbInjectedField(FieldDef md) {
		return isAnnotatedAny(md, "javax.ejb.EJB");
	}

	public boolean isCdiOrEjbInjectedField(FieldDef md) {
		return isAnnotatedAny(md, "javax.inject.Inject", "javax.ejb.EJB");
	}

	/**
	 * Returns true if CdiOrEjbInjectedField or field annotated {@link javax.enterprise.inject.Produces}.
	 */
	public boolean isCdiOrEjbActiveField(FieldDef md) {
		return isAnnotatedAny(md, "javax.inject.Inject", "javax.ejb.EJB", "javax.enterprise.inject.Produces");
	}
	
	public boolean isJpaActiveClass(ClassDef cd) {
		return isAnnotatedAny(cd, "javax.persistence.Entity", "javax.persistence.Embeddable");
	}
	
	public boolean isJpaCalledMethod(MethodDef md) {
		return isAnnotatedAny(md,
				"javax.validation.constraints.AssertTrue", "javax.validation.constraints.AssertFalse",
				"javax.persistence.PostLoad", "javax.persistence.PostPersist", "javax.persistence.PostRemove", "javax.persistence.PostUpdate",
				"javax.persistence.PrePersist", "javax.persistence.PreRemove", "javax.persistence.PreUpdate");
	}

	public boolean isCdiOrEjbScopedBean(ClassDef cd) {
		return isCdiScopedBean(cd) || isEjbScopedBean(cd);
	}

	/**
	 * Same list as isCdiScopedBean except RequestScoped; keep the two in step.
	 */
	public boolean isCdiMtUnsafeBean(ClassDef cd) {
		return isAnnotatedAny(cd, "javax.enterprise.context.ApplicationScoped",
				"javax.enterprise.context.ConversationScoped",
				"javax.enterprise.context.SessionScoped",
				"javax.enterprise.context.Dependent",
				"javax.inject.Singleton");
	}

	public boolean isCdiScopedBean(ClassDef cd) {
		return isAnnotatedAny(cd, "javax.enterprise.context.ApplicationScoped",
				"javax.enterprise.context.ConversationScoped",
				"javax.enterprise.context.SessionScoped",
				"javax.enterprise.context.RequestScoped",
				"javax.enterprise.context.Dependent",
				"javax.inject.Singleton");
	}

	public boolean isEjbScopedBean(ClassDef cd) {
		return isAnnotatedAny(cd, "javax.ejb.Singleton",
				"javax.ejb.Stateless",
				"javax.ejb.Stateful");
	}

	public boolean isCdiExtendedClass(ClassDef cd) {
		// Either annotation alone is enough.
		return isAnnotated(cd, "javax.enterprise.inject.Alternative") ||
				isAnnotated(cd, "javax.enterprise.inject.Specializes");
	}
	
	/** 
	 * Returns true if class is annotated with given annotation or inherits it from one derived class.
	 */
	public boolean isAnnotatedOrInherited(ClassDef cd, String name) {
		// Applies isAnnotated to every class returned by isClassOrAllTypes.
		return isClassOrAllTypes(cd, c -> isAnnotated(c, name));
	}

	public boolean isCdiInterceptorClass(ClassDef cd) {
		return isAnnotated(cd, "javax.interceptor.Interceptor");
	}

	public boolean isCdiInterceptorBindingClass(ClassDef cd) {
		return isAnnotated(cd, "javax.interceptor.InterceptorBinding");
	}

	/**
	 * Return true if bean is a producer - class or any of its directly - directly or indirectly derived classes
	 * define a CDI-production via methods or fields annotated {@link javax.enterprise.inject.Produces}.
	 */
	public boolean isCdiProducesClass(ClassDef cd) {
		return isClassOrAllTypes(cd, c -> doIsCdiProducesClass(c));
	}
	
	/**
	 * Only declared members; inherited ones are covered when isClassOrAllTypes calls this for each
	 * type.
	 */
	boolean doIsCdiProducesClass(ClassDef cd) {
		for (FieldDef fd : cd.getDeclaredFields()) {
			if (isCdiProducesMember(fd)) {
				return true;
			}
		}
		for (MethodDef md : cd.getDeclaredMethods()) {
			if (isCdiProducesMember(md)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return true if bean is an observer - class or any of its directly or indirectly derived classes
	 * declare a method with a parameter annotated {@link javax.enterprise.event.Observes} or
	 * {@link javax.enterprise.event.ObservesAsync}.
	 */
	public boolean isCdiObservesClass(ClassDef cd) {
		return isClassOrAllTypes(cd, c -> doIsCdiObservesClass(c));
	}
	
	boolean doIsCdiObservesClass(ClassDef cd) {
		for (MethodDef md : cd.getDeclaredMethods()) {
			if (isCdiObservesMethod(md)) {
				return true;
			}
		}
		return false;
	}
	
	/** 
	 * Checks whether any of the given class or any of its extensions (through inheritance) 
	 * matches the given predicate.
	 */
	public boolean isClassOrAllTypes(ClassDef cd, Predicate<ClassDef> predicate) {
		// The classes to test depend on allowMissingTypes through getClasses. Stops at the first
		// match.
		IReflection.IReferencedClasses<ClassDef> rcs = analyzerReflection.getAllTypes(cd);
		IList<ClassDef> cds = getClasses(rcs);
		
		for (ClassDef c : cds) {
			if (predicate.test(c)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------------

	public boolean isAnnotated(ModifierDef md, String name) {
		// as is null only when the element has no annotation info and missing types are not
		// allowed.
		AnnotationsDef as = getAnnotations(md);
		return AnnotationTools.isAnnotatedWith(as, name);
	}
	
	public boolean isAnnotatedAny(ModifierDef md, String... names) {
		AnnotationsDef as = getAnnotations(md);
		return AnnotationTools.isAnnotatedWithAny(as, names);
	}
	
	public boolean isAnnotated(ModifierDef md, Predicate<String> nameFilter) {
		AnnotationsDef as = getAnnotations(md);
		return AnnotationTools.isAnnotatedWith(as, nameFilter);
	}
	
	public boolean isMethodParameterAnnotated(MethodDef md, String name) {
		for (ParameterDef p : md.getParams()) {
			// Exact name match against the distinct annotation names of each parameter; the first
			// match ends the search.
			AnnotationsDef ad = getAnnotations(p);
			if (ad != null && ad.getAnnotations().getDistinctKeys1().contains(name)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------------

	public boolean isClassDeprecated(ClassDef cd) {
		return isAnnotatedDeprecated(cd);
	}

	public boolean isMethodDeprecated(MethodDef md) {
		return isAnnotatedDeprecated(md);
	}

	public boolean isFieldAnnotatedDeprecated(ClassDef cd) {
		return isAnnotatedDeprecated(cd);
	}
	
	// ------------------------------------------------------------------------

	public boolean isMethodAnnotatedOverride(MethodDef md) {
		// Read from the source definition, because @Override has source retention and never
		// appears in bytecode.
		return isAnnotatedSource(md, "java.lang.Override");
	}
	
	boolean isAnnotatedGeneratedMethodOrClass(MethodDef md) {
		// The method's own annotation is checked first, then its declaring class.
		if (isAnnotatedGenerated(md)) {
			return true;
		}
		return isAnnotatedGenerated(md.getDeclaringClass());
	}

	// ------------------------------------------------------------------------

	public boolean isAnnotatedDeprecated(ModifierDef md) {
		return isAnnotated(md, "java.lang.Deprecated");
	}

	public boolean isAnnotatedGenerated(ModifierDef md) {
		// Read from source, since javax.annotation.Generated has source retention.
		return isAnnotatedSourceAny(md, getGeneratedAnnotations());
	}

	public boolean isAnnotatedSource(ModifierDef md, String annotation) {
		// Elements without a source body declaration always yield false.
		Node node = md.getSourceDefinition();
		if(node instanceof BodyDeclaration<?>)
			return JavaParserTools.isElementAnnotated((BodyDeclaration<?>) node, annotation);
		return false;
	}
	
	public IList<String> getGeneratedAnnotations() {
		return GapList.create("javax.annotation.Generated");
	}
	
	public boolean isAnnotatedSourceAny(ModifierDef md, IList<String> annotations) {
		Node node = md.getSourceDefinition();
		if(node instanceof BodyDeclaration<?>) {
			for (String annotation : annotations) {
				if (JavaParserTools.isElementAnnotated((BodyDeclaration<?>) node, annotation)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isAnnotatedGenerated(BodyDeclaration<?> bd) {
		IList<String> annotations = getGeneratedAnnotations();
		for (String annotation : annotations) {
			if (JavaParserTools.isElementAnnotated(bd, annotation)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------------

	static final String NAME_SuppressWarnings = ClassTools.getLocalNameByDot("java.lang.SuppressWarnings");
	/**
	 * Compared with single annotation values, so it has no quotes, unlike
	 * SuppressWarningsUnusedSourceProperty.UNUSED, which matches raw source text.
	 */
	static final String WARNING_Unused = "unused";

	/**
	 * Method / field is annotated with @SuppressWarnings indicated that warning "unused"
	 * should be suppressed.
	 * @param fd  method or field
	 * @return    true if member is annotated @SuppressWarning("unused")
	 */
	public boolean isAnnotatedSuppressWarningUnused(ModifierDef fd) {
		// Exact element match; a longer warning name containing "unused" does not count.
		return getAnnotatedSuppressWarnings(fd).contains(WARNING_Unused);
	}
	
	/** 
	 * Returns true if any member has annotation SuppressWarning("unused").
	 */
	public boolean isAnnotatedSuppressWarningUnusedAnyMember(ClassDef cd) {
		// Only declared methods, then declared fields; an annotation on the class itself is not
		// checked.
		for (MethodDef md : cd.getDeclaredMethods()) {
			if (getAnnotatedSuppressWarnings(md).contains(WARNING_Unused)) {
				return true;
			}
		}
		for (FieldDef fd : cd.getDeclaredFields()) {
			if (getAnnotatedSuppressWarnings(fd).contains(WARNING_Unused)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the list of arguments of the annotation <code>@SuppressWarnings("<args>")</code>.
	 * 
	 * @param cd   element with source definition
	 * @return     list of <code>@SuppressWarnings</code> arguments
	 */
	public IList<String> getAnnotatedSuppressWarnings(ModifierDef cd) {
		Node node = cd.getSourceDefinition();
		// No source definition yields an empty list, never null.
		if (node == null) {
			return GapList.create();
		}
		// Names stay unresolved, so the lookup below uses the local name held in
		// NAME_SuppressWarnings.
		JavassistAnnotations.AnnotationSetCt ans = JavaParserTools.getAnnotations(node, JavaParserTools.ResolveMode.DONT_RESOLVE);
		return getAnnotatedSuppressWarnings(ans);
	}
	
	IList<String> getAnnotatedSuppressWarnings(JavassistAnnotations.AnnotationSetCt ans) {
		// A missing annotation gives null here, which getStringList turns into an empty list.
		ReflectAnnotations.AnnotationVal an = ans.getAnnotations().getByKey1(NAME_SuppressWarnings);
		return getStringList(an);
	}
	
	IList<String> getStringList(ReflectAnnotations.AnnotationVal an) {
		IList<String> strs = GapList.create();
		if (an == null) {
			return strs;
		}
		// Only the first parameter is read; SuppressWarnings has just the value element.
		ReflectAnnotations.AnnotationParameter apd = an.getParameters().getFirst();
		assert apd.getName().equals("value");
		Object val = apd.getValue();
		// Array form {"a", "b"} gives two entries; the single-string form "unused" gives one.
		if(val instanceof IArray<?>) {
			@SuppressWarnings("unchecked")
			IArray<String> arr = (IArray<String>) apd.getValue();
			for (String str : arr) {
				strs.add(str);
			}
		} else {
			assert val instanceof String;
			strs.add(val.toString());
		}
		return strs;
	}

	// ------------------------------------------------------------------------

	public boolean isRunnableRunMethod(MethodDef md) {
		// Both the method shape and the declaring class inheriting Runnable, directly or not, are
		// required.
		if (!new AnalyzerMethods(md).isRunnableRunMethod()) {
			return false;
		}
		if(!isClassInheriting(md.getDeclaringClass(), "java.lang.Runnable", false)) {
			return false;
		}		
		return true;
	}

	// ------------------------------------------------------------------------

	/** 
	 * Returns list of methods (excluding methods in the same class) which call methods 
	 * accessing given field in write mode. 
	 */
	public IList<MethodDef> getClassMethodsWriting(FieldDef fd) {
		// Declaring classes are compared by reference; the predicate is true for methods declared
		// outside the field's class. Methods of the field's class which nobody calls are leaves too,
		// so the result is filtered with it as well.
		Predicate<MethodDef> otherClass = md -> md.getDeclaringClass() != fd.getDeclaringClass();
		return getMethodsAccessingField(fd, AccessField.AccessMode.WRITE, otherClass).filter(otherClass);
	}
	
	/**
	 * Returns all methods which (directly or indirectly) call methods accessing the given field in specified mode.
	 * The search can be stopped by giving a stop predicate. Methods matching this predicate will not be added
	 * to the resulting graph, and neither their calling methods.
	 * 
	 * @param  fd     field to analyze
	 * @param  accessMode  mode in which field is accessed
	 * @param  stopPredicate   stop predicate
	 * @return    list of <code>MethodDef</code>s found as leaves of the called-by tree
	 */
	public IList<MethodDef> getMethodsAccessingField(FieldDef fd, AccessField.AccessMode accessMode, Predicate<MethodDef> stopPredicate) {
		JavaAnalyzerTools.MethodCalledByAnalysis cba = new JavaAnalyzerTools.MethodCalledByAnalysis().setStopPredicate(stopPredicate);
		
		// Must be set before getCalledByTree builds the tree.
		cba.setDuplicateMode(GraphTools.DuplicateMode.NONE);
		Tree<MemberDef> calledBy = cba.getCalledByTree(fd, accessMode);

		// Leaves are the outermost callers where the search ended.
		IList<MemberDef> mes = calledBy.getLeafValues(true);
		// Leaves that are not methods, such as the field itself, are dropped.
		IList<MethodDef> mds = mes.filterMap(me -> me instanceof MethodDef, me -> (MethodDef) me);
		return mds;
	}
}
