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
 * Analyze resolved names within JavaParser AST.
 */
public class JavaParserImports {

    // --------------------------------------------------------------------------
    // Inner classes
    // --------------------------------------------------------------------------

    /**
     * Solve types in package for a {@link CompilationUnit}.
     * Note: no need to add {@link CompilationUnit} trees as the package contains the class itself.
     * Simple names cannot be resolved if hasTypeWildcards=true (set if type imports contain wildcards).
     */
    public static class ImportSolver {
        /**
         * Only pkgName, typeInfos and hasTypeWildcards are set by the constructor.
         * throwOnUnresolvedType starts false, so getQualifiedName returns null for unresolved
         * names unless the flag is changed.
         */
        String pkgName;
        TypeImports typeInfos;
        boolean hasTypeWildcards;
        boolean throwOnUnresolvedType;

        boolean detectTypeByCase;

        public ImportSolver(CompilationUnit cu) {
            pkgName = JavaParserTools.getPackageName(cu);
            IList<ImportDeclaration> ids = getImports(cu);
            IList<ImportInfo> iis = ids.map(id -> getImportInfo(id));
            // Only non-static wildcards count here. A static "import a.B.*" is MEMBER_STAR and
            // does not block resolving simple names.
            hasTypeWildcards = iis.containsIf(ii -> ii.getType() == ImportInfo.Type.TYPE_STAR);
            IList<TypeImport> tis = iis
                    .filterMap(ii -> ii.getType() == ImportInfo.Type.TYPE, ii -> new TypeImport(ii.getName()));
            // Collecting into TypeImports drops an exact repeat of a single-type import. Two
            // imports with the same simple name but different packages throw DuplicateKeyException
            // from this constructor.
            this.typeInfos = tis.stream().collect(Collectors.toCollection(TypeImports::new));
        }

        public boolean getHasTypeWildcards() {
            return hasTypeWildcards;
        }

        public String getQualifiedName(TypeDeclaration<?> td) {
            return JavaParserTools.getQualifiedName(td);
        }

        /**
         * Return qualified name for a {@link com.github.javaparser.ast.type.Type}.
         * 
         * @param type type to check
         * @return qualified name if found, null if not found due to wildcard imports
         * @see JavaParserTools#getQualifiedName(TypeDeclaration)
         */
        public String getQualifiedName(com.github.javaparser.ast.type.Type type) {
            // The name is looked up without brackets and type arguments, e.g. "List<String>[]" as "List"
            if (type.isArrayType()) {
                String qname = getQualifiedName(type.asArrayType().getComponentType());
                return (qname != null) ? qname + "[]" : null;
            }
            String name = type.isClassOrInterfaceType() ? type.asClassOrInterfaceType().getNameWithScope() : type.asString();
            // Primitive types need no qualification.
            if (type instanceof PrimitiveType) {
                return name;
            }

            // Resolve with imports. For example, "Map.Entry" gives the first name "Map".
            String fname = ClassTools.getFirstNameByDotOrDollar(name);
            TypeImport ti = typeInfos.getByKey1(fname);
            if (ti != null) {
                String qname = ti.getQualifiedName();
                // Any nested part is appended with '$', e.g. import java.util.Map and type Map.Entry
                // give java.util.Map$Entry.
                String cname = ClassTools.getChildNameByDotOrDollar(name);
                if (cname == null) {
                    return qname;
                } else {
                    return ClassTools.getFullNameByDollar(qname, cname);
                }
            }

            // If type is a package, just return it
            if (ClassTools.isPackageName(name)) {
                return name;
            }

            // Unqualified name could be java.lang.*, e.g. "Object" resolves to java.lang.Object.
            if (ClassTools.isSimpleName(name)) {
                String n = ReflectTools.getJavaLangName(name);
                if (n != null) {
                    return n;
                }
            }

            // Wildcard imports found, for instance "org.lib.*"
            if (hasTypeWildcards) {
                if (throwOnUnresolvedType) {
                    throw CheckTools.error("Type {} cannot be resolved due to wildcard types", name);
                } else {
                    return null;
                }
            }

            // As a last resort the type is assumed to be in the unit's own package. For example,
            // package "a.b" and "Foo" give "a.b.Foo".
            String qname = ClassTools.getFullNameByDot(pkgName, name);
            return qname;
        }
    }

    /**
     * Set of type imports with unique qualified and local names.<br>
     * Note: we don't consider different local names of classes in different hierarchy, i.e.
     * "java.awt.Image", "javax.swing.Image".
     */
    public static class TypeImports extends Key2Set<TypeImport, String, String> {

        /**
         * Key1 is the simple name and key2 the qualified name, and both are primary keys.
         * "java.awt.Image" and "javax.swing.Image" therefore cannot both be members.
         */
        public TypeImports() {
            getBuilder()
                    .withPrimaryKey1Map(TypeImport::getLocalName)
                    .withPrimaryKey2Map(TypeImport::getQualifiedName)
                    .build();
        }

        /**
         * Add {@link TypeImport} to set.
         * Note that it is allowed to add duplicates as long as they are identical (same local name
         * and qualified name), and the duplicate is ignored in this case.
         */
        @Override
        protected boolean doAdd(TypeImport ti) {
            // Only the simple name is checked here. The local name is derived from the qualified
            // name, so an equal qualified name always means an equal simple name.
            TypeImport ti2 = getByKey1(ti.getLocalName());
            if (ti2 != null) {
                // Duplicates are allowed only if they are absolutely identical
                if (ti2.getQualifiedName().equals(ti.getQualifiedName())) {
                    return false;
                } else {
                    throw new DuplicateKeyException(ti);
                }
            }
            return super.doAdd(ti);
        }
    }

    /**
     * Equality and hash code use only the qualified name.
     */
    public static class TypeImport {
        String qname;

        public TypeImport(String qname) {
            this.qname = qname;
        }

        public String getQualifiedName() {
            return qname;
        }

        public String getLocalName() {
            // Derived on each call, for example "java.util.Map" gives "Map".
            return ClassTools.getLocalNameByDotOrDollar(qname);
        }

        @Override
        public boolean equals(Object obj) {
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

    /**
     * Import information (import name and type of import).
     */
    public static class ImportInfo {
        public enum Type {
            /** Import of type. */
            TYPE,
            /** Import of static member. */
            MEMBER,
            /** Import of type wildcard. */
            TYPE_STAR,
            /** Import of static member wildcard. */
            MEMBER_STAR
        }

        Type type;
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

    /**
     * Return type imports of a {@link CompilationUnit}.
     */
    public static TypeImports getTypeInfos(CompilationUnit cu) {
        IList<ImportDeclaration> ids = getImports(cu);
        IList<ImportInfo> iis = ids.map(id -> getImportInfo(id));
        // Same pipeline as the ImportSolver constructor. Conflicting simple names throw
        // DuplicateKeyException.
        IList<TypeImport> tis = iis.filterMap(ii -> ii.getType() == ImportInfo.Type.TYPE, ii -> new TypeImport(ii.getName()));
        TypeImports ti = tis.stream().collect(Collectors.toCollection(TypeImports::new));
        return ti;
    }

    /**
     * Return imported classes of a {@link CompilationUnit}.
     */
    public static Set<String> getImportedClasses(CompilationUnit cu) {
        // This is a set, so a class named by several imports, such as a type import plus static
        // imports of its members, appears once.
        Set<String> clazzes = new HashSet<>();
        IList<ImportDeclaration> ids = getImports(cu);
        IList<ImportInfo> iis = ids.map(id -> getImportInfo(id));
        for (ImportInfo ii : iis) {
            String clazz = getImportedClass(ii);
            if (clazz != null) {
                clazzes.add(clazz);
            }
        }
        return clazzes;
    }

    /**
     * Maps an import to the class it refers to. For a static member "a.B.m" that is the parent
     * "a.B". For TYPE_STAR the name is a package, so null is returned.
     */
    public static String getImportedClass(ImportInfo ii) {
        switch (ii.getType()) {
        case TYPE:
        case MEMBER_STAR:
            // A static wildcard import names the class itself.
            return ii.getName();
        case MEMBER:
            // A static member import names the member, so its parent is taken, e.g.
            // java.lang.Math.max gives java.lang.Math.
            return ClassTools.getParentNameByDotOrDollar(ii.getName());
        case TYPE_STAR:
            return null;
        default:
            // Unreachable while the enum has these four constants. A newly added constant fails
            // here instead of being ignored.
            throw new AssertionError();
        }
    }

    /**
     * Return import declarations of a {@link CompilationUnit}.
     */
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

    /**
     * Get import info for JavaParser {@link ImportDeclaration}.
     */
    public static ImportInfo getImportInfo(ImportDeclaration imp) {
        // For asterisk imports JavaParser keeps the "*" separately, so the name is "java.util" for
        // "import java.util.*".
        String name = imp.getNameAsString();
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

    /**
     * Return true if specified name is imported using a specific import.
     */
    public static boolean isQualifiedImport(ImportDeclaration id, String name) {
        // Static imports never match, even when the name is equal.
        return id.getNameAsString().equals(name) && !id.isAsterisk() && !id.isStatic();
    }

    /**
     * Return true if specified name is imported using a wildcard import.
     */
    public static boolean isWildcardImport(ImportDeclaration id, String name) {
        // Here the name is the package without ".*", for example "org.lib" for "import org.lib.*".
        return id.getNameAsString().equals(name) && id.isAsterisk() && !id.isStatic();
    }

}
