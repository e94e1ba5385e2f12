package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.collections.KeyCollection;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.ISplitter;
import org.vellario.ext.org.magicwerk.brownies.core.collections.MapTree;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Tree;
import org.vellario.ext.org.magicwerk.brownies.core.collections.TreeTools;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;
import org.vellario.ext.org.magicwerk.brownies.core.graph.Graph;
import org.vellario.ext.org.magicwerk.brownies.core.graph.GraphTools;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTypes;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AccessField;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AccessMethod;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ApplicationDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MemberDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ModifierSet;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.PackageDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerClasses;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection;
import org.vellario.ext.org.slf4j.Logger;

/**
 * Some analyzer tool functions.
 *
 */
public class JavaAnalyzerTools {

	final static Logger LOG = LogbackTools.getLogger();

	final static AnalyzerReflection analyzerReflection = new AnalyzerReflection();

	//
	// Members
	//

	/**
	 * Return the methods declared in the given classes.
	 *
	 * @param cds classes
	 * @param filter filter for methods, null for all
	 * @return methods keyed by qualified name
	 */
	public static Key1List<MethodDef, String> getMethods(Collection<ClassDef> cds, Predicate<MethodDef> filter) {
		Key1List<MethodDef, String> mds = new Key1List.Builder<MethodDef, String>().withPrimaryKey1Map(MemberDef::getQualifiedName).build();
		for (ClassDef cd : cds) {
			// Inherited members added to a class by hierarchy loading are returned for their declaring class only
			mds.addAll(cd.getMethodDefs().filter(md -> md.getDeclaringClass() == cd && (filter == null || filter.test(md))));
		}
		return mds;
	}

	/**
	 * Return the fields declared in the given classes.
	 *
	 * @param cds classes
	 * @param filter filter for fields, null for all
	 * @return fields keyed by qualified name
	 */
	public static Key1List<FieldDef, String> getFields(Collection<ClassDef> cds, Predicate<FieldDef> filter) {
		Key1List<FieldDef, String> fds = new Key1List.Builder<FieldDef, String>().withPrimaryKey1Map(MemberDef::getQualifiedName).build();
		for (ClassDef cd : cds) {
			fds.addAll(cd.getFieldDefs().filter(fd -> fd.getDeclaringClass() == cd && (filter == null || filter.test(fd))));
		}
		return fds;
	}

	//
	// Class
	//

	/**
	 * Test if a class does not reference undefined classes.
	 *
	 * @param cd class to test
	 * @return true if class doesn't reference undefined classes, false otherwise.
	 */

	public static boolean isFullyDefined(ClassDef cd) {
		// A class counts as not fully defined as soon as any type it references is not declared in
		// the analyzed application.
		return !cd.getAllTypes().containsIf(c -> !c.isDeclared());
	}

	/**
	 * Test if a class only defines a default constructor, static fields constants.
	 *
	 * @return true if class only defines a default constructor, static fields constants.
	 */

	public static boolean isPossibleClassInlined(ClassDef cd) {
		// A class with no declared methods and no declared fields also passes both checks and
		// returns true.
		IList<MethodDef> mds = cd.getDeclaredMethods();
		if (mds.containsIf(m -> !isMethodOfClassInlined(m))) {
			return false;
		}

		IList<FieldDef> fds = cd.getDeclaredFields();
		if (fds.containsIf(f -> !isFieldOfClassInlined(f))) {
			return false;
		}

		return true;
	}

	static boolean isMethodOfClassInlined(MethodDef md) {
		// Only static initializers and default constructors are allowed. Any other method,
		// including a constructor with parameters, makes the class unfit for inlining.
		return md.isClassConstructor() || md.isDefaultConstructor();
	}

	static boolean isFieldOfClassInlined(FieldDef fd) {
		ModifierSet ms = fd.getModifierSet();
		// Only static final fields of a constant class type are accepted. Instance fields and
		// non-final statics always reject the class.
		if (ms.isStatic() && ms.isFinal()) {
			String cn = fd.getFieldType().getName();
			return ReflectTypes.isConstantClass(cn);
		}
		return false;
	}

	//
	// Constructor
	//

	public static Set<MethodDef> getObjectCreation(ClassDef cd) {
		Set<MethodDef> mds = new HashSet<>();
		for (MethodDef md : cd.getDeclaredConstructors()) {
			doGetObjetCreation(mds, md);
		}
		return mds;
	}

	public static Set<MethodDef> getObjectCreation(MethodDef md) {
		// The single-constructor variant rejects any other method up front, because
		// doGetObjetCreation only asserts this.
		CheckTools.check(md.isConstructor(), "Not a constructor: {}", md);
		Set<MethodDef> mds = new HashSet<>();
		doGetObjetCreation(mds, md);
		return mds;
	}

	static void doGetObjetCreation(Set<MethodDef> mds, MethodDef md) {
		assert md.isConstructor();
		Key2Set<AccessMethod, MethodDef, MethodDef> ams = md.getClientAccess();
		// Calls flagged as super access are skipped. A subclass constructor calling super()
		// therefore does not count as creating an object of this class.
		mds.addAll(ams.filterMap(am -> !am.isAccessSuper(), am -> am.getAccessingMethod()));
	}

	//
	// Package
	//

	/**
	 * Get class hierarchy (based on package or on parent names).
	 *
	 * @param ad application definition
	 * @param usePackage true to build the tree from package names, false to use parent names
	 * @return class hierarchy
	 */
	public static MapTree<String, ClassDef> getClassTree(ApplicationDef ad, boolean usePackage) {
		return getClassTree(ad.getClassDefs(), usePackage);
	}

	public static MapTree<String, ClassDef> getClassTree(Collection<ClassDef> cds, boolean usePackage) {
		// The splitter decides which name parts become the tree levels: package segments or parent
		// names.
		ISplitter<ClassDef, String> f;
		if (usePackage) {
			f = cd -> ClassTools.getPackageNames(cd.getName());
		} else {
			f = cd -> ClassTools.getParentNames(cd.getName());
		}
		return TreeTools.createMapTree(cds, f);
	}

	//
	// Application
	//

	/**
	 * Get all classes with main method.
	 *
	 * @param ad application definition
	 * @return classes with main method
	 */
	public static Set<ClassDef> getMainClasses(ApplicationDef ad) {
		Set<ClassDef> cds = new HashSet<>();
		for (ClassDef cd : ad.getClassDefs()) {
			if (new AnalyzerClasses(cd).getMainMethod() != null) {
				cds.add(cd);
			}
		}
		return cds;
	}

	/**
	 * Returns null for an empty collection, and also as soon as two packages share no common base.
	 * The application is taken from the first class only.
	 */
	public static PackageDef getCommonBasePackage(Collection<ClassDef> cds) {
		ApplicationDef ad = null;
		String pkg = null;
		for (ClassDef cd : cds) {
			if (ad == null) {
				ad = cd.getApplication();
				pkg = cd.getDeclaringPackage().getName();
			} else {
				pkg = ClassTools.getCommonBasePackageForPackages(cd.getDeclaringPackage().getName(), pkg);
			}
			// Checked after every class so the loop ends early once no common base exists.
			if (pkg == null) {
				return null;
			}
		}
		if (ad == null) {
			return null;
		}
		return ad.getPackageDef(pkg);
	}

	//
	// Classes and methods hierarchy
	//

	/**
	 * Get class hierarchy for given class (superclasses and subclasses).
	 * <p>
	 * The graph contains the class and all the classes from which it inherits (through the superclass or the interfaces) and all the classes which inherit from it.
	 *
	 * @param clazz class for which to return hierarchy
	 * @return class hierarchy including super and subclasses
	 */
	public static Graph<ClassDef> getClassHierarchy(ClassDef clazz) {
		ApplicationDef ad = clazz.getApplication();
		return ad.getClassHierarchy().getAncestorDescendantGraph(clazz);
	}

	/**
	 * Get super type hierarchy. This includes all inherited classes.
	 * <p>
	 * The returned graph contains the edge C1 -> C2 if the class C1 inherits from C2.
	 *
	 * @param clazz class to start from
	 * @return super type hierarchy.
	 */
	public static Graph<ClassDef> getSuperTypeHierarchy(ClassDef clazz) {
		ApplicationDef ad = clazz.getApplication();
		// Edges in the application hierarchy point from a class to the type it inherits from.
		// Super types are therefore the descendants of the class in that graph, not its ancestors.
		return ad.getClassHierarchy().getDescendantGraph(clazz);
	}

	/**
	 * Get sub type hierarchy. This includes all classes inheriting from a given class.
	 * <p>
	 * The returned graph contains the edge C1 -> C2 if the class C2 inherits from C1.
	 *
	 * @param clazz class to start from
	 * @return sub type class hierarchy.
	 */
	public static Graph<ClassDef> getSubTypeHierarchy(ClassDef clazz) {
		ApplicationDef ad = clazz.getApplication();
		// Because edges point towards parents, the subclasses of clazz are its ancestors in the
		// graph.
		return ad.getClassHierarchy().getAncestorGraph(clazz);
	}

	/**
	 * Get super types for class.
	 *
	 * @param clazz class to start from
	 * @param includeSelf True if given class should be included in result.
	 * @return super types of class.
	 */

	public static IList<ClassDef> getSuperTypes(ClassDef clazz, boolean includeSelf) {
		IList<ClassDef> cds = getSuperTypeHierarchy(clazz).getNodes();
		// The node list of the hierarchy graph contains clazz itself, so it has to be removed
		// explicitly.
		if (!includeSelf) {
			cds.remove(clazz);
		}
		return cds;
	}

	public static Tree<ClassDef> getSuperTypes(ClassDef clazz) {
		Graph<ClassDef> graph = getSuperTypeHierarchy(clazz);
		Tree<ClassDef> tree = GraphTools.createDescendantTree(graph, clazz, GraphTools.DuplicateMode.TREE);
		return tree;
	}

	public static Tree<ClassDef> getSuperClasses(ClassDef cd) {
		IList<ClassDef> ls = analyzerReflection.getAllClasses(cd).getClassObjects();
		// The class list is reversed before building the tree, so the chain runs in the opposite
		// order to the one getAllClasses returns.
		ls.reverse();
		return TreeTools.createTree(ls);
	}

	public static Tree<ClassDef> getSuperClasses(IList<ClassDef> cds) {
		Tree<ClassDef> tree = new Tree<>();
		for (ClassDef cd : cds) {
			Tree<ClassDef> t = getSuperClasses(cd);
			TreeTools.merge(tree, t, true);
		}
		return tree;
	}

	/**
	 * Get sub types for class.
	 *
	 * @param clazz class to start from
	 * @param includeSelf True if given class should be included in result.
	 * @return sub types of class.
	 */

	public static IList<ClassDef> getSubTypes(ClassDef clazz, boolean includeSelf) {
		IList<ClassDef> cds = getSubTypeHierarchy(clazz).getNodes();
		if (!includeSelf) {
			cds.remove(clazz);
		}
		return cds;
	}

	public static Tree<ClassDef> getSubTypes(ClassDef clazz) {
		Graph<ClassDef> graph = getSubTypeHierarchy(clazz);
		Tree<ClassDef> tree = GraphTools.createAncestorTree(graph, clazz, GraphTools.DuplicateMode.TREE);
		return tree;
	}

	//
	// Method oriented
	//

	/**
	 * Abstract class for analyzing sub-members (method/field) in the class hierarchy.
	 *
	 * @param <E> member type: FieldDef or MethodDef
	 */
	public static abstract class SubMembersAnalysis<E, T extends SubMembersAnalysis<E, T>> {

		public enum AncestorMode {
			ACCESSED, OVERRIDDEN, USING, REDEFINED
		}

		AncestorMode ancestorMode;
		boolean includeSelf;
		boolean stopInHierarchy;

		Set<E> methodsSet;
		Tree<E> methodsTree;
		Tree<E> methodsNode;

		public AncestorMode getAncestorMode() {
			return this.ancestorMode;
		}

		/**
		 * Set ancestor mode, by default uninitialized. It must be set before running an analysis.
		 *
		 * @param ancestorMode ancestor mode to use
		 * @return this object
		 */
		@SuppressWarnings("unchecked")
		public T setAncestorMode(AncestorMode ancestorMode) {
			this.ancestorMode = ancestorMode;
			return (T) this;
		}

		public boolean isIncludeSelf() {
			return this.includeSelf;
		}

		/**
		 * Set whether the given member itself is added to the returned set.
		 *
		 * @param includeSelf True to include the given member, otherwise False
		 * @return this object
		 */
		@SuppressWarnings("unchecked")
		public T setIncludeSelf(boolean includeSelf) {
			this.includeSelf = includeSelf;
			return (T) this;
		}

		public boolean isStopInHierarchy() {
			return this.stopInHierarchy;
		}

		/**
		 * Set whether to stop on first member found.
		 *
		 * @param stopInHierarchy stop on first member found
		 * @return this object
		 */
		@SuppressWarnings("unchecked")
		public T setStopInHierarchy(boolean stopInHierarchy) {
			this.stopInHierarchy = stopInHierarchy;
			return (T) this;
		}

		/**
		 * Called at the start of every analysis. It fails if no ancestor mode is set, and it
		 * clears the set and tree from the previous run so one instance can be reused.
		 */
		void init() {
			CheckTools.checkNonNull(ancestorMode, "ancestorMode must be set");
			methodsSet = null;
			methodsTree = null;
			methodsNode = null;
		}

		/**
		 * In tree mode this moves the cursor back to the root before a hierarchy path is walked.
		 * Members found along one path then form one branch. In set mode there is no tree and
		 * nothing happens.
		 */
		void reset() {
			if (methodsTree != null) {
				methodsNode = methodsTree;
			}
		}

		/**
		 * In set mode, members are only collected. In tree mode, the cursor moves down to the
		 * child holding md, creating that child if needed, so consecutive adds nest under each
		 * other.
		 */
		void add(E md) {
			if (methodsSet != null) {
				methodsSet.add(md);
			} else {
				if (methodsNode.getValue().equals(md)) {
					// We are already on correct node
				} else {
					Tree<E> node = methodsNode.getNodeByValue(md);
					if (node != null) {
						// Node entry found
						methodsNode = node;
					} else {
						// Add node and go there
						methodsNode = methodsNode.addNode(md);
					}
				}
			}
		}

		Set<E> getSubMemberSet(E md) {
			init();

			this.methodsSet = new HashSet<>();
			doGetSubMembers(md);
			// Self is added only in set mode and only after the walk. In tree mode md is always
			// the root.
			if (includeSelf) {
				add(md);
			}
			return methodsSet;
		}

		public Tree<E> getSubMembersTree(E md) {
			init();

			this.methodsTree = new Tree<>(md);
			doGetSubMembers(md);

			return this.methodsTree;
		}

		abstract void doGetSubMembers(E member);
	}

	/**
	 * Class for sub-methods analysis.
	 */
	public static class SubMethodsAnalysis extends SubMembersAnalysis<MethodDef, SubMethodsAnalysis> {

		/**
		 * Return set with sub methods of a given method.
		 *
		 * @param md method for which to return sub methods
		 * @return set with sub methods
		 */
		public Set<MethodDef> getSubMethodsSet(MethodDef md) {
			return getSubMemberSet(md);
		}

		/**
		 * Return a tree containing the structure of sub methods of a given method.
		 *
		 * @param md method for which to return sub methods
		 * @return tree with sub methods
		 */
		public Tree<MethodDef> getSubMethodsTree(MethodDef md) {
			return getSubMembersTree(md);
		}

		@Override
		void doGetSubMembers(MethodDef md) {
			ClassDef cd = md.getDeclaringClass();
			Graph<ClassDef> g = cd.getApplication().getClassHierarchy();

			// The walk starts at index 1 because the first entry of the path is the declaring
			// class itself.
			IList<ClassDef> path = g.getAncestorPath(cd, true);
			MethodDef md2 = analyzerReflection.getDeclaredMethod(md);

			reset();
			for (int i = 1; i < path.size(); i++) {
				ClassDef p = path.get(i);
				MethodDef m = analyzerReflection.getAccessedMethod(md, p);
				// In REDEFINED mode, classes that do not access md are scanned for a method with
				// the same typed name. When one is found it replaces md, so later classes are
				// compared against the redefinition.
				if (ancestorMode == AncestorMode.REDEFINED) {
					if (m == null) {
						MethodDef m2 = p.getMethodByTypedName(md.getTypedName());
						if (m2 != null) {
							add(m2);
							if (stopInHierarchy) {
								return;
							}
							md = m2;
						}
					}
				} else if (ancestorMode == AncestorMode.OVERRIDDEN) {
					// In OVERRIDDEN mode the walk ends at the first class that no longer accesses
					// the method.
					if (m == null) {
						return;
					}
					if (!ObjectTools.equals(m, md)) {
						// Add sub-method
						add(m);
						if (stopInHierarchy) {
							return;
						}
					}
				} else if (ancestorMode == AncestorMode.ACCESSED) {
					// In ACCESSED mode each class must still resolve to the same declared method
					// md2; the first deviation ends the walk.
					if (m == null || !ObjectTools.equals(m, md2)) {
						// Method not accessing declared method from hierarchy -> stop
						return;
					}
					assert m.equals(md2);

					// Method access corresponds to given method -> continue
					MethodDef m2 = p.getMethodByTypedName(md2.getTypedName());
					if (m2 != null && !m2.equals(m)) {
						// Method is redeclared (the one inherited when loading the hierarchy is m itself)
						assert !m2.equals(m) && !m2.isBytecodeDefined();
						add(m2);
						if (stopInHierarchy) {
							return;
						}
					}
				} else if (ancestorMode == AncestorMode.USING) {
					// In USING mode the walk stops once a class does not access md at all. Before
					// that, any same-named method declared there is collected.
					if (m == null) {
						// Not accessing super class -> abort
						return;
					}

					MethodDef m2 = p.getMethodByTypedName(md.getTypedName());
					if (m2 != null) {
						// Found redefined method in sub class
						add(m2);
						if (stopInHierarchy) {
							return;
						}
					}
				} else {
					throw new AssertionError();
				}
			}
		}
	}

	/**
	 * Class for sub-fields analysis.
	 */
	public static class SubFieldsAnalysis extends SubMembersAnalysis<FieldDef, SubFieldsAnalysis> {
		public Set<FieldDef> getSubFieldsSet(FieldDef fd) {
			return getSubMemberSet(fd);
		}

		public Tree<FieldDef> getSubFieldsTree(FieldDef fd) {
			return getSubMembersTree(fd);
		}


		@Override
		void doGetSubMembers(FieldDef fd) {
			ClassDef cd = fd.getDeclaringClass();
			Graph<ClassDef> g = JavaAnalyzerTools.getClassHierarchy(cd);

			// Get ancestor paths and check for each path
			IList<IList<ClassDef>> paths = g.getAncestorPaths(cd);
			for (IList<ClassDef> path : paths) {
				assert path.get(0).equals(cd);

				reset();
				for (int i = 1; i < path.size(); i++) {
					ClassDef p = path.get(i);
					FieldDef f = analyzerReflection.getAccessedField(fd, p);
					// For fields, OVERRIDDEN and REDEFINED share one rule, and so do ACCESSED and
					// USING.
					if (ancestorMode == AncestorMode.OVERRIDDEN || ancestorMode == AncestorMode.REDEFINED) {
						// Here break only ends the current path; the remaining paths are still
						// walked. This also holds when stopInHierarchy is set.
						if (f == null) {
							// Not accessing super field -> abort current path
							break;
						}
						if (!ObjectTools.equals(f, fd)) {
							add(f);
							if (stopInHierarchy) {
								break;
							}
						}
					} else if (ancestorMode == AncestorMode.ACCESSED || ancestorMode == AncestorMode.USING) {
						if (f == null || !ObjectTools.equals(f, fd)) {
							// Field not accessing declared field -> abort current path
							break;
						}
						assert f.equals(fd);

						// Field access correspond to given field -> continue and add this field
						FieldDef f2 = p.getField(fd.getName());
						if (f2 != null && !f2.equals(f)) {
							// Field is redeclared (the one inherited when loading the hierarchy is f itself)
							assert !f2.equals(f) && !f2.isBytecodeDefined();
							add(f2);
							if (stopInHierarchy) {
								break;
							}
						}
					} else {
						throw new AssertionError();
					}
				}
			}
		}
	}

	/**
	 * Class for analysis of the methods called by a method.
	 */
	public static class MethodCallAnalysis {

		/**
		 * Define how client methods are returned.
		 */
		public enum WalkMode {
			/**
			 * Returns method actually referenced.
			 */
			REFERENCED,
			/**
			 * If possible, normalize to declared method.
			 */
			DECLARED,
			/**
			 * Returns method actually referenced and sub-methods.
			 */
			REFERENCED_AND_SUBMETHODS,
			/**
			 * If possible, normalize to declared method and return sub-methods.
			 */
			DECLARED_AND_SUBMETHODS,
		}

		GraphTools.DuplicateMode duplicateMode = GraphTools.DuplicateMode.TREE_OR_NODE;
		WalkMode walkMode = WalkMode.DECLARED;

		/**
		 * Define duplicate mode when returning tree rather than graph.
		 *
		 * @param duplicateMode duplicate mode
		 * @return this object
		 */
		public MethodCallAnalysis setDuplicateMode(GraphTools.DuplicateMode duplicateMode) {
			this.duplicateMode = CheckTools.checkNonNull(duplicateMode, "duplicateMode");
			return this;
		}

		/**
		 * Define walk mode.
		 *
		 * @param walkMode walk mode
		 * @return this object
		 */
		public MethodCallAnalysis setWalkMode(WalkMode walkMode) {
			this.walkMode = walkMode;
			return this;
		}

		/**
		 * Return a tree containing the structure of calling methods of a given method.
		 * <p>
		 * The graph is based on tree and returned nodes may be duplicates. See {@link #getCallingGraph(MethodDef)} to return a graph where each node is unique and
		 * {@link #setDuplicateMode(GraphTools.DuplicateMode)} to configure how duplicate nodes are handled.
		 *
		 * @param md method for which to return calling methods
		 * @return tree with calling methods
		 */
		public Tree<MethodDef> getCallingTree(MethodDef md) {
			Graph<MethodDef> graph = getCallingGraph(md);
			// An empty graph has no node for md, so the tree is built by hand with md as its only
			// node.
			if (graph.isEmpty()) {
				// Method calls nothing
				return new Tree<MethodDef>(md);
			}

			Tree<MethodDef> tree = GraphTools.createDescendantTree(graph, md, duplicateMode);
			return tree;
		}

		/**
		 * Return a graph containing the calling structure of methods of a given method.
		 *
		 * @param md method for which to return calling methods
		 * @return graph with calling methods
		 */
		public Graph<MethodDef> getCallingGraph(MethodDef md) {
			Graph<MethodDef> graph = new Graph<>();
			doGetCallingGraph(md, graph);

			return graph;
		}

		void doGetCallingGraph(MethodDef md, Graph<MethodDef> graph) {
			// Take care of direct access
			Key2Set<AccessMethod, MethodDef, MethodDef> ams = md.getAccessMethods();
			for (AccessMethod am : ams) {
				MethodDef srcMd = am.getAccessingMethod();

				MethodDef tgtMd = am.getAccessedMethod();
				MethodDef addMd;
				// In the DECLARED modes the accessed method is replaced by its declared method. If
				// none is found, the accessed method itself is kept.
				if (walkMode == WalkMode.DECLARED || walkMode == WalkMode.DECLARED_AND_SUBMETHODS) {
					addMd = analyzerReflection.getDeclaredMethod(tgtMd);
					if (addMd == null) {
						addMd = tgtMd;
					}
				} else {
					addMd = tgtMd;
				}

				if (addMd != null) {
					// Recursion happens only when addEdge returns true, so an edge that was
					// already recorded is not expanded again.
					if (graph.addEdge(srcMd, addMd)) {
						doGetCallingGraph(addMd, graph);
					}
				}

				// If we have an override method, search sub-methods, if allowed
				if (allowSubMethods(tgtMd) && (walkMode == WalkMode.REFERENCED_AND_SUBMETHODS || walkMode == WalkMode.DECLARED_AND_SUBMETHODS)) {
					Set<MethodDef> subMds = getSubMethods(tgtMd, true);
					for (MethodDef subMd : subMds) {
						if (graph.addEdge(srcMd, subMd)) {
							doGetCallingGraph(subMd, graph);
						}
					}
				}
			}
		}

		boolean allowSubMethods(MethodDef md) {
			ModifierSet ms = md.getModifierSet();
			// A method without a modifier set is treated as overridable.
			if (ms == null) {
				return true;
			}

			// Static and final methods cannot be overridden, so they have no sub-methods to
			// follow.
			return !ms.isStatic() && !ms.isFinal();
		}
	}

	/**
	 * Get method used by given method. This includes possible sub-methods. E.g. for interface method, all implementing methods are returned.
	 *
	 * @param md method for which to return used methods.
	 * @return methods used by given method.
	 */
	public static Set<MethodDef> getUsedMethods(MethodDef md) {
		// Constructors are not dispatched dynamically, so only the constructor itself can be used.
		if (md.isConstructor()) {
			return Collections.singleton(md);
		}

		// Get method itself but also overridden methods
		IList<MethodDef> parentMethods = analyzerReflection.getAllOverriddenMethods(md);
		ModifierSet ms = md.getModifierSet();
		// A final method has no sub-methods, so the overridden methods are the complete result.
		if (ms != null && ms.isFinal()) {
			return new HashSet<MethodDef>(parentMethods);
		}

		// Get sub-methods (not including self)
		Set<MethodDef> subMds = getSubMethods(md, /* includeSelf */false);

		// Add parent methods
		subMds.addAll(parentMethods);
		// This assertion relies on getAllOverriddenMethods returning md itself as well.
		assert subMds.contains(md);

		return subMds;
	}

	/**
	 * Get methods which may call given method. This includes implementing methods and super method, if given method is implementing method. Sub-methods are also searched but super-methods
	 * are not (as we look for methods calling given method).
	 *
	 * @param md method for which to return called by methods.
	 * @return methods which may call given method.
	 */
	public static Set<MethodDef> getCalledByMethods(MethodDef md) {
		// Constructors are not dispatched dynamically, so only the constructor itself can be
		// called.
		if (md.isConstructor()) {
			return Collections.singleton(md);
		}

		// Get declared method
		MethodDef parentMethod = analyzerReflection.getDeclaredMethod(md);

		// Get sub-methods (not including self)
		Set<MethodDef> subMds = getSubMethods(md, /* includeSelf */false);

		// Add parent methods
		if (parentMethod != null) {
			subMds.add(parentMethod);
		}

		return subMds;
	}

	/**
	 * Get sub-methods for given method. It returns all methods such that calls to these methods may call md instead.
	 *
	 * @param md method for which to return sub-methods
	 * @param includeSelf whether md shall be added
	 * @return sub-methods for given method.
	 */
	public static Set<MethodDef> getSubMethods(MethodDef md, boolean includeSelf) {
		// The analysis always includes self, and md is removed afterwards when it is not wanted.
		SubMethodsAnalysis sma = new SubMethodsAnalysis().setAncestorMode(SubMembersAnalysis.AncestorMode.USING).setIncludeSelf(true);
		Set<MethodDef> subMds = sma.getSubMethodsSet(md);

		if (!includeSelf) {
			subMds.remove(md);
		}

		return subMds;
	}

	/**
	 * Get methods which reference given method, but this includes only the methods which are directly called.
	 *
	 * @param md method called by other methods
	 * @return list with methods calling given methods.
	 */
	public static IList<MethodDef> getMethodsAccessing(MethodDef md) {
		// Max depth 1 keeps only direct callers, which are the children of the root.
		MethodCalledByAnalysis cba = new MethodCalledByAnalysis().setMaxDepth(1);
		Tree<MethodDef> tree = cba.getCalledByTree(md);
		return tree.getChildValues();
	}

	/**
	 * Get methods which reference given field, but this includes only the methods which are directly called. This includes also overridden methods.
	 *
	 * @param fd field accessed by other methods
	 * @param accessMode mode to consider for access to field
	 * @return list with methods referencing given field.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IList<MethodDef> getMethodsAccessing(FieldDef fd, AccessField.AccessMode accessMode) {
		MethodCalledByAnalysis cba = new MethodCalledByAnalysis().setMaxDepth(1);
		Tree<MemberDef> tree = cba.getCalledByTree(fd, accessMode);
		// The root is the field, and every child added by doGetCalledField is an accessing method,
		// so the raw cast holds.
		IList<MethodDef> mds = (IList<MethodDef>) (IList) tree.getChildValues();
		return mds;
	}

	//
	// Misc
	//

	/**
	 * Return true if field is referenced in code, otherwise false.
	 *
	 * @param fd field
	 * @return true if field is referenced in code, otherwise false.
	 */

	public static boolean isFieldUsed(FieldDef fd) {
		if (!fd.getClientMethods().isEmpty()) {
			return true;
		}

		// A null access mode matches reads and writes alike.
		return !getMethodsAccessing(fd, null).isEmpty();
	}

	/**
	 * Return true if method is possibly referenced in code, otherwise false.
	 *
	 * @param md method to analyze
	 * @return true if method is possibly referenced in code, otherwise false.
	 */

	public static boolean isMethodUsed(MethodDef md) {
		// Check given method is used
		if (!md.getClientMethods().isEmpty()) {
			return true;
		}

		// Check super methods for usage
		IList<MethodDef> mds1 = analyzerReflection.getParentOverriddenMethods(md);
		for (MethodDef m : mds1) {
			if (!m.getClientMethods().isEmpty()) {
				return true;
			}
		}

		// Check sub methods for usage
		SubMethodsAnalysis sma = new SubMethodsAnalysis().setAncestorMode(SubMembersAnalysis.AncestorMode.USING);
		Set<MethodDef> mds2 = sma.getSubMethodsSet(md);
		for (MethodDef m : mds2) {
			if (!m.getClientMethods().isEmpty()) {
				return true;
			}
		}

		return false;
	}

	public static class MethodCalledByAnalysis {
		final SubFieldsAnalysis sfa = new SubFieldsAnalysis().setAncestorMode(SubMembersAnalysis.AncestorMode.ACCESSED).setIncludeSelf(true);
		final SubMethodsAnalysis sma = new SubMethodsAnalysis().setAncestorMode(SubMembersAnalysis.AncestorMode.ACCESSED).setIncludeSelf(true);

		GraphTools.DuplicateMode duplicateMode = GraphTools.DuplicateMode.TREE_OR_NODE;
		int maxDepth = Integer.MAX_VALUE;
		/**
		 * The default predicate never stops, so only maxDepth limits the walk.
		 */
		Predicate<MethodDef> stopPredicate = Predicates.deny();

		public MethodCalledByAnalysis setMaxDepth(int maxDepth) {
			this.maxDepth = maxDepth;
			return this;
		}

		public MethodCalledByAnalysis setStopPredicate(Predicate<MethodDef> stopPredicate) {
			this.stopPredicate = stopPredicate;
			return this;
		}

		/**
		 * Define duplicate mode when returning tree rather than graph.
		 *
		 * @param duplicateMode duplicate mode
		 * @return this object
		 */
		public MethodCalledByAnalysis setDuplicateMode(GraphTools.DuplicateMode duplicateMode) {
			this.duplicateMode = CheckTools.checkNonNull(duplicateMode, "duplicateMode");
			return this;
		}

		/**
		 * Return a tree containing the structure of all calling methods of a given method.
		 * <p>
		 * To stop analysis do max depth or at given method, use {@link #setMaxDepth(int)} or {@link #setStopPredicate(Predicate)}.
		 * <p>
		 * The returned tree may contain duplicates. See {@link #getCalledByGraph(MethodDef)} to return a graph where each node is unique and
		 * {@link #setDuplicateMode(GraphTools.DuplicateMode)} to configure how duplicate nodes are handled.
		 *
		 * @param md method for which to return calling methods
		 * @return tree with calling methods
		 */
		public Tree<MethodDef> getCalledByTree(MethodDef md) {
			Graph<MethodDef> graph = getCalledByGraph(md);
			Tree<MethodDef> tree = GraphTools.createDescendantTree(graph, md, duplicateMode);
			return tree;
		}

		/**
		 * Return a graph containing the calling methods of a given method.
		 *
		 * @param md method for which to return calling methods
		 * @return graph with calling methods
		 */
		public Graph<MethodDef> getCalledByGraph(MethodDef md) {
			Graph<MethodDef> graph = new Graph<>();
			doGetCalledByMethod(md, graph, 0);
			// If given method has no calling method, return an empty graph with only given method
			if (graph.isEmpty()) {
				graph.addNode(md);
			}
			return graph;
		}

		void doGetCalledByMethod(MethodDef md, Graph<MethodDef> graph, int depth) {
			LOG.debug("doGetCalledByMethod {}: {}", depth, md);

			// The start method is never cut off. With maxDepth 1, the direct callers are added at
			// depth 0, and their own recursion returns at depth 1. A method matching the stop
			// predicate still appears in the graph, but its callers are not explored.
			if (depth > 0) {
				if (depth >= maxDepth || stopPredicate.test(md)) {
					return;
				}
			}

			IList<MethodDef> parentMethods = analyzerReflection.getAllOverriddenMethods(md);
			// Callers of any sub-method or overridden method may dispatch to md, so the client
			// access of all of them is collected.
			Set<MethodDef> implementing = sma.getSubMethodsSet(md);
			implementing.addAll(parentMethods);

			// Take care of direct access
			for (MethodDef m : implementing) {
				Key2Set<AccessMethod, MethodDef, MethodDef> ams = m.getClientAccess();
				for (AccessMethod am : ams) {
					// Skip super calls unless they access the given method itself
					if (am.isAccessSuper() && am.getAccessedMethod() != md) {
						continue;
					}

					if (graph.addEdge(md, am.getAccessingMethod())) {
						doGetCalledByMethod(am.getAccessingMethod(), graph, depth + 1);
					}
				}
			}
		}

		public Tree<MemberDef> getCalledByTree(FieldDef fd, AccessField.AccessMode mode) {
			Graph<MemberDef> graph = getCalledByGraph(fd, mode);
			Tree<MemberDef> tree = GraphTools.createDescendantTree(graph, fd, duplicateMode);
			return tree;
		}

		/**
		 * Return graph containing methods than may access a field.
		 *
		 * @param fd field
		 * @param mode access mode to use
		 * @return graph containing methods than may access a field.
		 */
		public Graph<MemberDef> getCalledByGraph(FieldDef fd, AccessField.AccessMode mode) {
			Graph<MemberDef> graph = new Graph<>();
			doGetCalledField(fd, mode, graph, /* depth */0);
			// If given field is not accessed by any method, return an empty graph with only given field
			if (graph.isEmpty()) {
				graph.addNode(fd);
			}
			return graph;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		void doGetCalledField(FieldDef fd, AccessField.AccessMode mode, Graph<MemberDef> graph, int depth) {
			LOG.debug("doGetCalledField {}: {}", depth, fd);

			// Handle overridden fields
			Set<FieldDef> implementing = sfa.getSubFieldsSet(fd);

			// Take care of direct access
			for (FieldDef f : implementing) {
				Key2Set<AccessField, MethodDef, FieldDef> afs = f.getClientAccess();
				for (AccessField af : afs) {
					// With a null mode every access is included; otherwise only accesses whose
					// mode matches exactly.
					if (include(af, mode)) {
						if (graph.addEdge(fd, af.getAccessingMethod())) {
							// The graph is reused for method recursion so everything lands in one
							// graph. Only the root is a FieldDef; all other nodes are methods.
							Graph<MethodDef> g = (Graph<MethodDef>) (Graph) graph;
							// Depth starts at 1 for the accessing methods, so maxDepth counts the
							// field as level 0.
							doGetCalledByMethod(af.getAccessingMethod(), g, depth + 1);
						}
					}
				}
			}
		}

		boolean include(AccessField af, AccessField.AccessMode mode) {
			return mode == null || mode == af.getAccessMode();
		}
	}

	public static class GenericTypeAnalysis {

		/**
		 * isClassInheriting is an instance method, so a shared instance is held for calling it.
		 */
		final static JavaAnalyzerTools javaAnalyzerTools = new JavaAnalyzerTools();

		ClassDef clazz;
		// Generics types for each GenericParameterType
		IList<KeyCollection<ReflectSignature.GenericType>> gtss;

		public GenericTypeAnalysis(ClassDef clazz) {
			this.clazz = clazz;
			ReflectSignature.GenericClassType gct = clazz.getGenericType();
			IList<ReflectSignature.GenericParameterType> gpts = gct.getGenericTypes();
			// Creating the analysis fails unless clazz declares at least one type parameter.
			CheckTools.check(gpts.size() > 0, "Class has no generics: {}", clazz);

			gtss = new GapList<>(gpts.size());
			for (int i = 0; i < gpts.size(); i++) {
				// Element counting is enabled so the same type argument can be recorded several
				// times and counted.
				KeyCollection<ReflectSignature.GenericType> coll = new KeyCollection.Builder<ReflectSignature.GenericType>().withElemCount(true).build();
				gtss.add(coll);
			}
		}

		public IList<KeyCollection<ReflectSignature.GenericType>> getGenericTypesMultiSet() {
			return gtss;
		}

		/**
		 * Reduces each counting collection to its distinct values.
		 */
		public IList<Set<ReflectSignature.GenericType>> getGenericTypesSet() {
			return gtss.map(s -> s.getDistinct());
		}


		public void add(Collection<ClassDef> cds) {
			cds.forEach(this::add);
		}

		public void add(ClassDef cd) {
			// Only classes whose direct superclass is clazz are recorded. Any other class is
			// rejected through CheckTools.error.
			if (clazz.equals(cd.getSuperclass())) {
				addDirect(cd);
			} else if (javaAnalyzerTools.isClassInheriting(cd, clazz, /* directly */false)) {
				CheckTools.error("not implemented");
			} else {
				CheckTools.error("Class {} does not inherit from {}", cd, clazz);
			}
		}

		void addDirect(ClassDef cd) {
			ReflectSignature.GenericClassType gct = cd.getGenericType();
			for (ReflectSignature.GenericType inheritType : gct.getInheritTypes()) {
				ReflectSignature.GenericSingleType gst = inheritType.getTopLevelType();
				IList<ReflectSignature.GenericType> gts = gst.getGenericTypes();
				// Each inherited type is expected to supply one argument per type parameter of
				// clazz; argument i is added to collection i.
				assert gts.size() == gtss.size();
				for (int i = 0; i < gts.size(); i++) {
					gtss.get(i).add(gts.get(i));
				}
			}
		}
	}


	public boolean isClassInheriting(ClassDef cd, String className, boolean directly) {
		if (isCannotInheritFrom(className)) {
			// Primitives and arrays cannot be inherited
			return false;
		}

		// Matching is by class name. With directly set, only the immediate supertypes are checked;
		// otherwise all types are.
		IReflection.IReferencedClasses<ClassDef> cds = directly ? analyzerReflection.getSuperTypes(cd) : analyzerReflection.getAllTypes(cd);
		return cds.getClassNames().contains(className);
	}

	boolean isCannotInheritFrom(String className) {
		return ClassTools.isPrimitiveClass(className) || ClassTools.isArrayClass(className);
	}

	public boolean isClassInheriting(ClassDef cd, ClassDef cls, boolean directly) {
		if (isCannotInheritFrom(cls)) {
			// Primitives and arrays cannot be inherited
			return false;
		}

		ClassType ct = cls.getClassType();
		IReflection.IReferencedClasses<ClassDef> cds;
		// The lookup depends on the kind of cls. Classes are searched in the superclass chain,
		// interfaces among implemented interfaces, and other kinds among all types.
		if (ct == ClassType.CLASS) {
			cds = directly ? analyzerReflection.getSuperclass(cd).toClasses() : analyzerReflection.getParentClasses(cd);
		} else if (ct == ClassType.INTERFACE) {
			cds = directly ? analyzerReflection.getInterfaces(cd) : analyzerReflection.getParentInterfaces(cd);
		} else {
			cds = directly ? analyzerReflection.getSuperTypes(cd) : analyzerReflection.getAllTypes(cd);
		}
		return cds.getClassObjects().contains(cls);
	}

	boolean isCannotInheritFrom(ClassDef cd) {
		return cd.isPrimitiveClass() || cd.isArrayClass();
	}

	public boolean isClassInheritingNamePredicate(ClassDef cd, Predicate<String> classNamePredicate, boolean directly) {
		IReflection.IReferencedClasses<ClassDef> cds = directly ? analyzerReflection.getSuperTypes(cd) : analyzerReflection.getAllTypes(cd);
		return cds.getClassNames().containsIf(classNamePredicate);
	}

	public boolean isClassInheritingClassPredicate(ClassDef cd, Predicate<ClassDef> classPredicate, boolean directly) {
		IReflection.IReferencedClasses<ClassDef> cds = directly ? analyzerReflection.getSuperTypes(cd) : analyzerReflection.getAllTypes(cd);
		return cds.getClassObjects().containsIf(classPredicate);
	}

}
