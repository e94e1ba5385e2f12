package org.vellario.ext.org.magicwerk.brownies.javassist.sources;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.type.PrimitiveType;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.collections.exceptions.DuplicateKeyException;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;

/**
 * Import related functions.
 *  
 */
public class JavaParserImports {

	// --------------------------------------------------------------------------
	// Inner classes
	// --------------------------------------------------------------------------

	/**
	 * Solve import information with respect to given compilation unit.
	 * Thus it can resolve any qualified name.
	 * Simple names cannot be resolved if hasTypeWildcards=true (set if type imports contain wildcards).
	 */
	public static class ImportSolver {
		String pkgName;
		TypeImports typeInfos;
		boolean hasTypeWildcards;
		boolean throwOnUnresolvedType;
		boolean detectTypeByCase;

		/**
		 * Only single-type imports are kept for lookup. Any on-demand type import makes unresolved
		 * simple names ambiguous.
		 */
		public ImportSolver(CompilationUnit cu) {
			this.pkgName = JavaParserTools.getPackage(cu);

			IList<ImportDeclaration> ids = getImports(cu);
			IList<ImportInfo> iis = ids.mappedList(id -> getImportInfo(id));
			this.hasTypeWildcards = iis.containsIf(ii -> ii.getType() == ImportInfo.Type.TYPE_STAR);
			IList<TypeImport> tis = iis.filteredList(ii -> ii.getType() == ImportInfo.Type.TYPE).mappedList(ii -> new TypeImport(ii.getName()));
			// Collecting into TypeImports ignores a repeated identical import and throws
			// DuplicateKeyException when two imports share a local name.
			this.typeInfos = tis.stream().collect(Collectors.toCollection(TypeImports::new));
		}

		public boolean getHasTypeWildcards() {
			return hasTypeWildcards;
		}

		public String getQualifiedName(TypeDeclaration<?> td) {
			return JavaParserTools.getQualifiedName(td);
		}

		/**
		 * Search is restricted to the import statements for type names.
		 * Types of the own package are not searched, the package name is only used as fallback.
		 */
		public String getQualifiedName(com.github.javaparser.ast.type.Type type) {
			// Split type in first name separated by either '.' or '$'
			String name = type.asString();
			// Primitive types need no qualification.
			if (type instanceof PrimitiveType) {
				return name;
			}
			// For example, "Map.Entry" gives the first name "Map".
			String fname = ClassTools.getFirstNameByDotOrDollar(name);

			// If first name is an imported type, return qualified class
			TypeImport ti = typeInfos.getByKey1(fname);
			if (ti != null) {
				String qname = ti.getQualifiedName();
				String cname = ClassTools.getChildNameByDotOrDollar(name);
				// Any nested part is appended with '$', e.g. import java.util.Map and type
				// Map.Entry give java.util.Map$Entry.
				return (cname == null) ? qname : ClassTools.getFullNameByDollar(qname, cname);
			}

			// If type is already qualified, return it
			if (ClassTools.isPackageName(name)) {
				return name;
			} else if (ClassTools.isSimpleName(name)) {
				// If type is a general type belonging to java.lang (e.g. Object) return qualified class
				String n = ReflectTools.getJavaLangName(name);
				// For example, "Object" resolves to java.lang.Object.
				if (n != null)
					return n;
			}

			// No resolution => return null or throw
			if (hasTypeWildcards) {
				if (throwOnUnresolvedType)
					throw CheckTools.error("Type {} cannot be resolved due to wildcard types", name);
				return null;
			}

			// Fallback: return qualified class name using package
			return ClassTools.getFullNameByDot(pkgName, name);
		}
	}

	/**
	 * Contains list of type imports identified by local name.
	 */
	public static class TypeImports extends Key2Set<TypeImport, String, String> {
		/**
		 * Both the local and the qualified name are primary keys, so each must be unique within
		 * the set.
		 */
		public TypeImports() {
			getBuilder().withPrimaryKey1Map(TypeImport::getLocalName).withPrimaryKey2Map(TypeImport::getQualifiedName).build();
		}

		@Override
		protected boolean doAdd(TypeImport ti) {
			// Checked before adding, so re-adding the same import is ignored and returns false,
			// while a different type with the same local name throws.
			TypeImport ti2 = getByKey1(ti.getLocalName());
			if (ti2 != null) {
				if (ti2.getQualifiedName().equals(ti.getQualifiedName())) {
					return false;
				} else {
					throw new DuplicateKeyException(ti);
				}
			} else {
				return super.doAdd(ti);
			}
		}
	}

	public static class TypeImport {
		/** Qualified name of the imported type */
		String qname;

		public TypeImport(String qname) {
			this.qname = qname;
		}

		public String getQualifiedName() {
			return qname;
		}

		public String getLocalName() {
			return ClassTools.getLocalNameByDotOrDollar(qname);
		}

		@Override
		public boolean equals(Object obj) {
			// Equality uses only the qualified name, the same value as the second key.
			return ObjectHelper.implEquals(this, obj, TypeImport::getQualifiedName);
		}

		@Override
		public int hashCode() {
			return ObjectHelper.implHashCode(this, TypeImport::getQualifiedName);
		}

		@Override
		public String toString() {
			return qname;
		}
	}

	public static class ImportInfo {
		public enum Type {
			/** Qualified type */
			TYPE,

			/** Qualified static member */
			MEMBER,

			/** Type wildcard */
			TYPE_STAR,

			/** Static members wildcard */
			MEMBER_STAR,
		}

		/** Import type */
		Type type;

		/** Name of import (see import statement) */
		String name;

		public static ImportInfo ofType(String name) {
			return new ImportInfo(Type.TYPE, name);
		}

		public static ImportInfo ofMember(String name) {
			return new ImportInfo(Type.MEMBER, name);
		}

		public ImportInfo(Type type, String name) {
			this.type = type;
			this.name = name;
		}

		public Type getType() {
			return type;
		}

		public String getName() {
			return name;
		}
	}

	// --------------------------------------------------------------------------
	// Methods (getters)
	// --------------------------------------------------------------------------

	public static TypeImports getTypeInfos(CompilationUnit cu) {
		// Same collection rules as ImportSolver: a repeated import is ignored and conflicting
		// local names throw.
		IList<ImportDeclaration> ids = getImports(cu);
		IList<ImportInfo> iis = ids.mappedList(id -> getImportInfo(id));
		IList<TypeImport> tis = iis.filteredList(ii -> ii.getType() == ImportInfo.Type.TYPE).mappedList(ii -> new TypeImport(ii.getName()));
		TypeImports ti = tis.stream().collect(Collectors.toCollection(TypeImports::new));
		return ti;
	}

	public static Set<String> getImportedClasses(CompilationUnit cu) {
		// A set, so classes named by several imports appear once. Type wildcard imports add
		// nothing.
		Set<String> clazzes = new HashSet<>();
		IList<ImportDeclaration> ids = getImports(cu);
		IList<ImportInfo> iis = ids.mappedList(id -> getImportInfo(id));
		for (ImportInfo ii : iis) {
			String clazz = getImportedClass(ii);
			if (clazz != null) {
				clazzes.add(clazz);
			}
		}
		return clazzes;
	}

	public static String getImportedClass(ImportInfo ii) {
		switch (ii.getType()) {
		case TYPE:
		// A static wildcard import names the class itself.
		case MEMBER_STAR:
			return ii.getName();
		case MEMBER:
			// A static member import names the member, so its parent is taken, e.g.
			// java.lang.Math.max gives java.lang.Math.
			return ClassTools.getParentNameByDotOrDollar(ii.getName());
		case TYPE_STAR:
			return null;
		default:
			// Reached only if a new import type is added without a case here.
			throw new AssertionError();
		}
	}

	public static IList<ImportDeclaration> getImports(CompilationUnit cu) {
		// Returns a new list, so changes to it do not alter the compilation unit. A missing import
		// list gives an empty list.
		IList<ImportDeclaration> imports = GapList.create();
		NodeList<ImportDeclaration> imps = cu.getImports();
		if (imps != null) {
			imps.forEach(imp -> imports.add(imp));
		}
		return imports;
	}

	public static ImportInfo getImportInfo(ImportDeclaration imp) {
		String name = imp.getNameAsString();

		// Wildcards are detected through isAsterisk, not through the name.
		if (imp.isStatic()) {
			if (imp.isAsterisk()) {
				return new ImportInfo(ImportInfo.Type.MEMBER_STAR, name);
			} else {
				return new ImportInfo(ImportInfo.Type.MEMBER, name);
			}
		} else {
			if (imp.isAsterisk()) {
				return new ImportInfo(ImportInfo.Type.TYPE_STAR, name);
			} else {
				return new ImportInfo(ImportInfo.Type.TYPE, name);
			}
		}
	}

	public static boolean isQualifiedImport(ImportDeclaration id, String name) {
		// Matches only a non-static, single-type import with exactly this name.
		return id.getNameAsString().equals(name) && !id.isAsterisk() && !id.isStatic();
	}

	public static boolean isWildcardImport(ImportDeclaration id, String name) {
		return id.getNameAsString().equals(name) && id.isAsterisk() && !id.isStatic();
	}

}
