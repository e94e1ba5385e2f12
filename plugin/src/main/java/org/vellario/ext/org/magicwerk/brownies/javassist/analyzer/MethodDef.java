/*
 * Models a method, constructor or class initializer of a class, identified by its typed name (name
 * plus Java parameter signature). It links the Javassist bytecode behavior with a JavaParser
 * declaration that is attached lazily. It records the outgoing accesses to other methods and
 * fields in two two-key sets, keyed by the accessing method and the accessed member. From these it
 * derives the combined accessed members and the accessed classes, and it finds its callers through
 * the application-wide access set. Referenced classes are gathered once on demand, from LDC
 * constants and from the generic or plain signature.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import com.github.javaparser.ast.body.AnnotationMemberDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.core.StringTools;
import org.vellario.ext.org.magicwerk.brownies.core.cache.Cache;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Iterate;
import org.vellario.ext.org.magicwerk.brownies.core.function.CharPredicates;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringPrinter;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringStreamer;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistTools;

/**
 * Definition of a method.
 *
 */
public class MethodDef extends MemberDef implements IReflection.IMethodName {

    /**
     * Computed once in the constructor. MemberDef's equals and hashCode use it together with the
     * declaring class.
     */
    String typedName;

    /**
     * These three, and ctMethod, are not assigned by the constructor. getParameterTypes and
     * getRefClassesSig dereference parameters and exceptionTypes directly.
     */
    IList<ParameterDef> parameters;
    ClassDef returnType;
    IList<ClassDef> exceptionTypes;

    static Key2Set<AccessMethod, MethodDef, MethodDef> createAccessMethodSet() {
        // Key1 is the accessing method and key2 the accessed method, so the set can be searched
        // from either side of an access.
        return new Key2Set.Builder<AccessMethod, MethodDef, MethodDef>()
                .withKey1Map(AccessMember::getAccessingMethod)
                .withKey2Map(AccessMethod::getAccessedMethod).build();
    }

    static Key2Set<AccessField, MethodDef, FieldDef> createAccessFieldSet() {
        return new Key2Set.Builder<AccessField, MethodDef, FieldDef>()
                .withKey1Map(AccessMember::getAccessingMethod)
                .withKey2Map(AccessField::getAccessedField).build();
    }

    static Key2Set<AccessMember, MethodDef, MemberDef> createAccessMemberSet() {
        // Key2 is typed as the common MemberDef, so one set can hold both field and method
        // accesses (used by getAccessMembers).
        return new Key2Set.Builder<AccessMember, MethodDef, MemberDef>()
                .withKey1Map(AccessMember::getAccessingMethod)
                .withKey2Map(AccessMember::getAccessedMember).build();
    }

    Key2Set<AccessMethod, MethodDef, MethodDef> accessMethods = createAccessMethodSet();
    Key2Set<AccessField, MethodDef, FieldDef> accessFields = createAccessFieldSet();

    CtBehavior ctMethod;
    /**
     * On the first get, initSourceDefinition runs and the result is kept until
     * releaseSourceDefinition resets it.
     */
    Cache<BodyDeclaration<?>> methodDecl = Cache.of(this::initSourceDefinition);
    /**
     * Computed on the first getReferencedClasses call. Nothing in this class resets it.
     */
    Cache<Set<ClassDef>> refClasses = Cache.of(this::initReferencedClasses);

    //---------------------------------------------------------------------------
    // Constructors

    public MethodDef(ClassDef parentClass, String name, String javaSignature) {
        super(parentClass, name, javaSignature);
        // For name "foo" and signature "(int)", the typed name is "foo(int)".
        this.typedName = buildTypedName(name, javaSignature);
    }

    //---------------------------------------------------------------------------
    // IMethodName

    @Override
    public String getMethodName() {
        return getName();
    }

    @Override
    public IList<? extends IReflection.IClassType> getParameterTypes() {
        // Builds a new list on each call, wrapping each parameter type's class name.
        return parameters.map(p -> new IReflection.SimpleClassType(p.getParamType().getClassName()));
    }

    //---------------------------------------------------------------------------
    // TypedName

    @Override
    public String getTypeName() {
        return "method";
    }

    @Override
    public String getTypedName() {
        return typedName;
    }

    public static String buildTypedName(String name, ClassDef... parameterTypes) {
        // Turns the ClassDefs' names into a Java signature string, then reuses the string overload
        // so both overloads build names the same way.
        String sig = ReflectSignature.getJavaMethodSignature(Iterate.of(parameterTypes), ClassDef::getName);
        return buildTypedName(name, sig);
    }

    public static String buildTypedName(String name, String javaSignature) {
        // With assertions off, a signature without parentheses is still appended as it is.
        assert javaSignature.startsWith("(") && javaSignature.endsWith(")");
        return name + javaSignature;
    }

    @Override
    public String getSimpleTypedName() {
        return buildSimpleTypedName(getTypedName());
    }

    @Override
    public String getQualifiedSimpleName() {
        return getDeclaringClass().getSimpleName() + "." + getSimpleTypedName();
    }

    /**
     * Splits at each '(' , ',' or ')' and shortens every piece to its local name, keeping the
     * delimiter. Trace for "foo(java.lang.String,int)": "foo" + '(' then "String" + ',' then "int"
     * + ')', giving "foo(String,int)". For "foo()" the piece before ')' is empty, giving "foo()".
     */
    static String buildSimpleTypedName(String fullName) {
        StringBuilder buf = new StringBuilder();
        StringStreamer ss = new StringStreamer(fullName);
        char end;
        while (true) {
            int len = ss.readUntil(CharPredicates.oneOf("(,)"));
            // -1 means no delimiter is left, so any text after the last ')' is dropped.
            if (len == -1) {
                return buf.toString();
            }
            // len counts the delimiter too, so the name excludes it. charAt(-1) is that delimiter.
            String name = ss.stringAt(0, len - 1);
            name = ClassTools.getLocalNameByDotOrDollar(name);
            end = ss.charAt(-1);
            buf.append(name).append(end);
        }
    }

    @Override
    public ReflectSignature.GenericMethodType getGenericType() {
        // Assumes the stored generic type of a method is a GenericMethodType; any other type
        // throws ClassCastException.
        return (ReflectSignature.GenericMethodType) super.getGenericType();
    }

    @Override
    String doGetGenericSignature() {
        // ModifierDef.getGenericSignature calls this only when isDeclared(), that is, when
        // ctMethod is non-null.
        return ctMethod.getGenericSignature();
    }

    //---------------------------------------------------------------------------
    // MethodDef

    public IList<ParameterDef> getParams() {
        return parameters;
    }

    public IList<ClassDef> getExceptionTypes() {
        return exceptionTypes;
    }

    @Override
    public ClassDef getReturnType() {
        return returnType;
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public String getSimpleName() {
        return getName();
    }

    @Override
    public String getJavaSignature() {
        return super.getJavaSignature();
    }

    public Key2Set<AccessMethod, MethodDef, MethodDef> getAccessMethods()
    {
        return accessMethods;
    }

    public Set<MethodDef> getAccessedMethods()
    {
        // Collapses repeated accesses to the same method into one entry.
        return getAccessMethods().getDistinctKeys2();
    }

    public Key2Set<AccessField, MethodDef, FieldDef> getAccessFields()
    {
        return accessFields;
    }

    /**
     * Return combined list of access methods and access fields.
     */
    public Key2Set<AccessMember, MethodDef, MemberDef> getAccessMembers()
    {
        // Builds a new set on each call, so adding to the result does not change this method's own
        // sets.
        Key2Set<AccessMember, MethodDef, MemberDef> ams = createAccessMemberSet();
        ams.addAll(getAccessFields());
        ams.addAll(getAccessMethods());
        return ams;
    }

    /**
     * Return the classes declaring the methods and fields accessed by this method.
     *
     * @return	Classes used by this method.
     */
    public Key2Set<AccessClass, ClassDef, ClassDef> getAccessClasses() {
        // Each accessed method or field adds an AccessClass from this method's declaring class,
        // not from the method itself, to the accessed member's declaring class.
        Key2Set<AccessClass, ClassDef, ClassDef> acs = ClassDef.createAccessClassSet();
        for (AccessMethod am : accessMethods) {
            ClassDef cd = am.getAccessedMethod().getDeclaringClass();
            AccessClass ac = new AccessClass(parentClass, cd);
            acs.add(ac);
        }
        for (AccessField af : accessFields) {
            ClassDef cd = af.getAccessedField().getDeclaringClass();
            AccessClass ac = new AccessClass(parentClass, cd);
            acs.add(ac);
        }
        return acs;
    }

    public boolean isConstructor() {
        // A method counts as a constructor only when its name equals the declaring class's simple
        // name.
        return getName().equals(getDeclaringClass().getSimpleName());
    }

    /**
     * Return whether this method is the default constructor.
     * Note that this is not detected through the method being zero argument.
     * Instead, the default constructor is taken from the declaring ClassDef.
     */
    public boolean isDefaultConstructor() {
        // Compares by identity, so an equal but separate MethodDef returns false.
        return getDeclaringClass().getDefaultConstructor() == this;
    }

    public boolean isClassConstructor() {
        // Name the JVM uses for a static initializer.
        return getName().equals("<clinit>");
    }

    @Override
    public CtBehavior getBytecodeDefinition() {
        return ctMethod;
    }

    public CtBehavior getCtBehavior() {
        return ctMethod;
    }

    @Override
    public BodyDeclaration<?> getSourceDefinition() {
        return methodDecl.get();
    }

    /**
     * Supplier of the methodDecl cache, so it runs from the first getSourceDefinition call.
     */
    BodyDeclaration<?> initSourceDefinition() {
        // Trigger parsing of application source for class
        getApplicationSourceLoader().attachSource(this);
        return methodDecl.get();
    }

    @Override
    public void releaseSourceDefinition() {
        // The next getSourceDefinition recomputes the declaration through initSourceDefinition.
        methodDecl.reset();
    }

    public CallableDeclaration<?> getCallableDeclaration() {
        BodyDeclaration<?> decl = getSourceDefinition();
        // Methods and constructors are CallableDeclarations. Any other declaration, or none, gives
        // null.
        return (decl instanceof CallableDeclaration) ? (CallableDeclaration<?>) decl : null;
    }

    public AnnotationMemberDeclaration getAnnotationMemberDeclaration() {
        BodyDeclaration<?> decl = getSourceDefinition();
        return (decl instanceof AnnotationMemberDeclaration) ? (AnnotationMemberDeclaration) decl : null;
    }

    //---------------------------------------------------------------------------
    // Methods by clients

    public Key2Set<AccessMethod, MethodDef, MethodDef> getClientAccess() {
        // Selects, from all accesses in the application, those whose accessed method (key2) is
        // this method.
        return getApplication().getAccessMethods().getAllByKey2(this);
    }

    public IList<MethodDef> getClientMethods() {
        // Key1 of each of those accesses is the calling method.
        return getClientAccess().getAllKeys1();
    }

    //---------------------------------------------------------------------------
    // Methods for dependencies

    public Set<ClassDef> getReferencedClasses() {
        return refClasses.get();
    }

    /**
     * Combines LDC-referenced classes with the classes named in the generic signature. When there
     * is no generic type, it uses the parameter, return and exception types instead.
     */
    Set<ClassDef> initReferencedClasses() {
        Set<ClassDef> cds = new HashSet<>();
        cds.addAll(getRefClassesLdc());

        // Check generic signature which might contain other referenced classes
        ReflectSignature.GenericMethodType gt = getGenericType();
        if (gt != null) {
            Collection<String> refClasses = gt.getRefClasses();
            for (String refClass : refClasses) {
                // Resolves the name within the declaring module, creating a ClassDef if none
                // exists yet.
                ClassDef cd = getApplicationLoader().getOrCreateClassFromModule(getDeclaringModule(), refClass);
                cds.add(cd);
            }
        } else {
            cds.addAll(getRefClassesSig());
        }

        return cds;
    }

    /**
     * Manually extract referenced classes from constant pool.
     *
     * @return	All classes referenced by LDC instructions of the method.
     */
    Set<ClassDef> getRefClassesLdc() {
        Set<ClassDef> cds = new HashSet<>();

        // Without a bytecode behavior, the method contributes no LDC classes.
        if (ctMethod != null) {
            IList<String> ldcs = JavassistTools.getLdcRefClasses(ctMethod);
            for (String refClass : ldcs) {
                ClassDef cd = getApplicationLoader().getOrCreateClassFromModule(getDeclaringModule(), refClass);
                cds.add(cd);
            }
        }

        return cds;
    }

    /**
     * Extract referenced classes from signature (param type, exception types, return type).
     *
     * @return	All referenced classes in signature (param type, exception types, return type).
     */
    Set<ClassDef> getRefClassesSig() {
        Set<ClassDef> cds = new HashSet<>();
        // A HashSet removes repeats, such as a return type that is also a parameter type.
        cds.add(getReturnType());
        getParams().forEach(pd -> cds.add(pd.getParamType()));
        getExceptionTypes().forEach(cd -> cds.add(cd));
        return cds;
    }

    //---------------------------------------------------------------------------
    // Standard methods: format(), toString()

    public String format(boolean useSimpleClassName, boolean useSimpleParamName) {
        // toString passes false and true, so the class name is shown in full and the parameter
        // types are shortened.
        String className = getDeclaringClass().format(useSimpleClassName);
        String methodName = formatName(useSimpleParamName);
        return className + "." + methodName;
    }

    String formatName(boolean useSimpleName) {
        String ps;
        // The flag is a local constant set to false, so formatName always takes the formatParams
        // branch.
        boolean showParamsName = false;
        if (showParamsName && (parameters != null)) {
            ps = formatParamsWithName(useSimpleName);
        } else {
            ps = formatParams(useSimpleName);
        }
        return getName() + ps;
    }

    String formatParams(boolean useSimpleName) {
        // Strips the parentheses and with useSimpleName shortens each parameter type:
        // "(java.lang.String,int)" becomes "(String,int)".
        String str = StringTools.removeHeadTail(javaSignature, "(", ")");
        // Works on the raw signature text, so nested generic arguments containing commas would be
        // split as well.
        IList<String> strs = StringTools.split(str, ',');
        if (useSimpleName) {
            strs.transform(s -> ClassTools.getLocalNameByDotOrDollar(s));
        }
        str = "(" + StringTools.join(strs, ",") + ")";
        return str;
    }

    String formatParamsWithName(boolean useSimpleName) {
        // ", " separates parameters and " " separates type from name, so each parameter prints as
        // for example "String s".
        StringPrinter buf = new StringPrinter().setElemMarker(", ").setPartMarker(" ");
        buf.print("(");
        // Parameters can be null for default constructor
        for (ParameterDef rd : parameters) {
            buf.addPartsArray(useSimpleName ? rd.getParamType().getSimpleName() : rd.getParamType().getName(),
                    rd.getName());
        }
        buf.print(")");
        return buf.toString();
    }

    @Override
    public String toString() {
        // For example "Method " followed by the formatted class and then ".foo(String,int)".
        return "Method " + format(false, true);
    }

}
