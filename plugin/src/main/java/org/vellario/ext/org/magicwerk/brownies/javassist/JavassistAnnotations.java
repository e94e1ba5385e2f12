package org.vellario.ext.org.magicwerk.brownies.javassist;

import java.lang.annotation.Annotation;
import java.lang.annotation.Repeatable;
import java.lang.reflect.Method;
import java.util.Set;

import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.javassist.CtMethod;
import org.vellario.ext.javassist.bytecode.AnnotationDefaultAttribute;
import org.vellario.ext.javassist.bytecode.AnnotationsAttribute;
import org.vellario.ext.javassist.bytecode.ClassFile;
import org.vellario.ext.javassist.bytecode.FieldInfo;
import org.vellario.ext.javassist.bytecode.MethodInfo;
import org.vellario.ext.javassist.bytecode.ParameterAnnotationsAttribute;
import org.vellario.ext.javassist.bytecode.annotation.AnnotationMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.ArrayMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.BooleanMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.ByteMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.CharMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.ClassMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.DoubleMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.EnumMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.FloatMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.IntegerMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.LongMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.MemberValue;
import org.vellario.ext.javassist.bytecode.annotation.ShortMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.StringMemberValue;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.ICollectionTools;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.ArrayTools;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Array;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Pair;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.AnnotationTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

public class JavassistAnnotations {

    static final Logger LOG = LoggerFactory.getLogger(JavassistAnnotations.class);

    // -------------------------------------------------------------------------

    public static class AnnotationSetCt extends ReflectAnnotations.IAnnotationSet<JavassistImpl.ReferencedCtClass, AnnotationValCt> {
    }

    public static class AnnotationValCt extends ReflectAnnotations.IAnnotationVal<JavassistImpl.ReferencedCtClass, AnnotationParameterCt> {

        public AnnotationValCt(JavassistImpl.ReferencedCtClass type) {
            super(type);
        }
    }

    public static class AnnotationParameterCt extends ReflectAnnotations.IAnnotationParameter<JavassistImpl.ReferencedCtClass> {

        public AnnotationParameterCt(String name, JavassistImpl.ReferencedCtClass type, Object value) {
            super(name, type, value);
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Returns annotations
     * 
     * @param clazz
     *            class
     * @return array of objects representing the annotations of this element
     */
    public static Object[] getRawAnnotations(CtClass clazz) {
        try {
            // Javassist throws ClassNotFoundException when an annotation type cannot be loaded.
            // All raw accessors rethrow it unchecked, so callers need no checked handling.
            return clazz.getAnnotations();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns annotations
     * 
     * @param field
     *            field
     * @return array of objects representing the annotations of this element
     */
    public static Object[] getRawAnnotations(CtField field) {
        try {
            return field.getAnnotations();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns annotations
     * 
     * @param method
     *            method
     * @return array of objects representing the annotations of this element
     */
    public static Object[] getRawAnnotations(CtBehavior method) {
        try {
            return method.getAnnotations();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns parameter annotations
     * 
     * @param method
     *            method
     * @return array of objects representing the array of parameter annotations
     */
    public static Object[][] getRawParameterAnnotations(CtBehavior method) {
        try {
            return method.getParameterAnnotations();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns annotation of given class
     * 
     * @param clazz
     *            class
     * @param annotationClass
     *            annotation class
     * @return annotation object or null
     */
    public static Object getRawAnnotation(CtClass clazz, Class<?> annotationClass) {
        try {
            return clazz.getAnnotation(annotationClass);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns annotation of given class
     * 
     * @param method
     *            method
     * @param annotationClass
     *            annotation class
     * @return annotation object or null
     */
    public static <T> T getRawAnnotation(CtBehavior method, Class<T> annotationClass) {
        try {
            return (T) method.getAnnotation(annotationClass);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns annotation of given class
     * 
     * @param field
     *            field
     * @param annotationClass
     *            annotation class
     * @return annotation object or null
     */
    public static <T> T getRawAnnotation(CtField field, Class<T> annotationClass) {
        try {
            return (T) field.getAnnotation(annotationClass);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Get annotations of a class
     * 
     * @param cc
     *            class
     * @return list with annotations
     */
    public static IList<Annotation> getAnnotations(CtClass cc) {
        Object[] ans = getRawAnnotations(cc);
        // The raw objects are passed to ReflectAnnotations.getRepeatedAnnotations, which also
        // receives parameter annotations in getParameterAnnotations.
        return ReflectAnnotations.getRepeatedAnnotations(ans);
    }

    /**
     * Get annotations of a field
     * 
     * @param cf
     *            field
     * @return list with annotations
     */
    public static IList<Annotation> getAnnotations(CtField cf) {
        Object[] ans = getRawAnnotations(cf);
        return ReflectAnnotations.getRepeatedAnnotations(ans);
    }

    /**
     * Get annotations of a method/constructor
     * 
     * @param cb
     *            method/constructor
     * @return list with annotations
     */
    public static IList<Annotation> getAnnotations(CtBehavior cb) {
        Object[] ans = getRawAnnotations(cb);
        return ReflectAnnotations.getRepeatedAnnotations(ans);
    }

    // -------------------------------------------------------------------------

    /**
     * Get parameter annotations of a method/constructor
     * 
     * @param cb
     *            method/constructor
     * @return list of lists with parameter annotations (first parameter as index 0, etc.)
     */
    public static IList<IList<Annotation>> getParameterAnnotations(CtBehavior cb) {
        Object[][] anss = getRawParameterAnnotations(cb);
        
        // Index i of the result matches index i of the raw array. Unlike
        // getDeclaredParameterAnnotationSet, no offset correction is applied here.
        IList<IList<Annotation>> list = new GapList<IList<Annotation>>(anss.length);
        for (int i = 0; i < anss.length; i++) {
            IList<Annotation> ans = ReflectAnnotations.getRepeatedAnnotations(anss[i]);
            list.add(ans);
        }
        return list;
    }

    // -------------------------------------------------------------------------

    /**
     * Get annotations of a class
     * 
     * @param cc
     *            class
     * @return annotation set
     */
    public static ReflectAnnotations.AnnotationSetClass getAnnotationSet(CtClass cc) {
        IList<Annotation> ans = getAnnotations(cc);
        return AnnotationTools.getAnnotations(ans);
    }

    /**
     * Get annotations of a field
     * 
     * @param cf
     *            field
     * @return annotation set
     */
    public static ReflectAnnotations.AnnotationSetClass getAnnotationSet(CtField cf) {
        IList<Annotation> ans = getAnnotations(cf);
        return AnnotationTools.getAnnotations(ans);
    }

    /**
     * Get annotations of a method/constructor
     * 
     * @param cb
     *            method/constructor
     * @return annotation set
     */
    public static ReflectAnnotations.AnnotationSetClass getAnnotationSet(CtBehavior cb) {
        IList<Annotation> ans = getAnnotations(cb);
        return AnnotationTools.getAnnotations(ans);
    }

    // -------------------------------------------------------------------------

    /**
     * Get parameter annotations of a method/constructor
     * 
     * @param cb
     *            method/constructor
     * @return list of annotation sets for all parameters (index 0 matching first parameter)
     */
    public static IList<ReflectAnnotations.AnnotationSetClass> getParameterAnnotationSet(CtBehavior cb) {
        IList<IList<Annotation>> anss = getParameterAnnotations(cb);
        // One set is built per parameter, in the same order as getParameterAnnotations.
        return anss.map(AnnotationTools::getAnnotations);
    }

    // -------------------------------------------------------------------------

    /**
     * Get declared annotation set of a class
     * 
     * @param clazz
     *            class
     * @return annotation set
     */
    public static AnnotationSetCt getDeclaredAnnotationSet(CtClass clazz) {
        // getAnnotationsAttributes reads the class file, which primitive and array CtClasses do
        // not have.
        if ((clazz.isPrimitive()) || (clazz.isArray())) {
            // Primitive types and array types have no annotations
            return new AnnotationSetCt();
        } else {
            // Declared sets are built from the raw class-file attributes, including invisible
            // annotations.
            return getAnnotationSet(getAnnotationsAttributes(clazz));
        }
    }

    /**
     * Get declared annotation set of a constructor/method
     * 
     * @param behavior
     *            constructor/method
     * @return annotation set
     */
    public static AnnotationSetCt getDeclaredAnnotationSet(CtBehavior behavior) {
        return getAnnotationSet(getAnnotationsAttributes(behavior));
    }

    /**
     * Get declared annotation set of a field
     * 
     * @param field
     *            field
     * @return annotation set
     */
    public static AnnotationSetCt getDeclaredAnnotationSet(CtField field) {
        return getAnnotationSet(getAnnotationsAttributes(field));
    }

    // -------------------------------------------------------------------------

    /**
     * Get declared parameter annotation set of a constructor/method
     * 
     * @param behavior
     *            constructor/method
     * @return list of annotation sets for all declared parameters (index 0 matching first parameter)
     */
    public static IList<AnnotationSetCt> getDeclaredParameterAnnotationSet(CtBehavior behavior) {
        // The parameter count comes from the descriptor, not from the attribute, so the returned
        // list always has one entry per parameter, even when no parameter is annotated.
        int numParams = JavassistTools.getNumParameters(behavior);
        // Each parameter gets its own set, so annotations added for one parameter do not show up for others.
        IList<AnnotationSetCt> annoSetList = new GapList<AnnotationSetCt>(numParams);
        for (int i = 0; i < numParams; i++) {
            annoSetList.add(new AnnotationSetCt());
        }

        MethodInfo mi = JavassistTools.getMethodInfo(behavior);
        ParameterAnnotationsAttribute paa1 = (ParameterAnnotationsAttribute) mi.getAttribute(ParameterAnnotationsAttribute.visibleTag);
        ParameterAnnotationsAttribute paa2 = (ParameterAnnotationsAttribute) mi.getAttribute(ParameterAnnotationsAttribute.invisibleTag);

        // Visible annotations are added before invisible ones, so each parameter's set lists
        // runtime-visible annotations first. Either attribute may be absent; fillAnnotationSetList
        // ignores a null attribute.
        fillAnnotationSetList(annoSetList, paa1);
        fillAnnotationSetList(annoSetList, paa2);
        return annoSetList;
    }

    // -------------------------------------------------------------------------

    static Pair<AnnotationsAttribute> getAnnotationsAttributes(CtClass clazz) {
        ClassFile cf = JavassistTools.getClassFile(clazz);
        AnnotationsAttribute attr1 = (AnnotationsAttribute) cf.getAttribute(AnnotationsAttribute.visibleTag);
        AnnotationsAttribute attr2 = (AnnotationsAttribute) cf.getAttribute(AnnotationsAttribute.invisibleTag);
        return new Pair<AnnotationsAttribute>(attr1, attr2);
    }

    static Pair<AnnotationsAttribute> getAnnotationsAttributes(CtBehavior method) {
        MethodInfo minfo = JavassistTools.getMethodInfo(method);
        AnnotationsAttribute attr1 = (AnnotationsAttribute) minfo.getAttribute(AnnotationsAttribute.visibleTag);
        AnnotationsAttribute attr2 = (AnnotationsAttribute) minfo.getAttribute(AnnotationsAttribute.invisibleTag);
        return new Pair<AnnotationsAttribute>(attr1, attr2);
    }

    static Pair<AnnotationsAttribute> getAnnotationsAttributes(CtField field) {
        FieldInfo cf = JavassistTools.getFieldInfo(field);
        AnnotationsAttribute attr1 = (AnnotationsAttribute) cf.getAttribute(AnnotationsAttribute.visibleTag);
        AnnotationsAttribute attr2 = (AnnotationsAttribute) cf.getAttribute(AnnotationsAttribute.invisibleTag);
        return new Pair<AnnotationsAttribute>(attr1, attr2);
    }

    // -------------------------------------------------------------------------

    /**
     * Fill annotation set list, taking into account offset as stored in <code>ParameterAnnotationsAttribute</code> (paa).
     * If the attribute holds fewer entries than there are parameters, the first parameters are skipped.
     */
    static void fillAnnotationSetList(IList<AnnotationSetCt> annoSetList, ParameterAnnotationsAttribute paa) {
        if (paa != null) {

            // Get offset
            org.vellario.ext.javassist.bytecode.annotation.Annotation[][] annosList = paa.getAnnotations();
            int offset = 0;
            // Missing entries are taken to be those of leading implicit parameters (the outer
            // instance of an inner class, name and ordinal of an enum constant). Example: with 3
            // parameters and 1 stored entry, the offset is 2, so entry 0 goes to parameter 2, and
            // parameters 0 and 1 get nothing from this attribute. Otherwise entry i goes to
            // parameter i.
            if (annosList.length < annoSetList.size()) {
                offset = annoSetList.size() - annosList.length;
            }

            for (int i = 0; i < annoSetList.size(); ++i) {
                if (i >= offset) {
                    org.vellario.ext.javassist.bytecode.annotation.Annotation[] annos = annosList[i - offset];
                    for (org.vellario.ext.javassist.bytecode.annotation.Annotation anno : annos) {
                        AnnotationValCt annoVal = getAnnotationValue(anno);
                        AnnotationSetCt annoSet = annoSetList.get(i);
                        annoSet.getAnnotations().add(annoVal);
                    }
                }
            }
        }
    }

    static AnnotationSetCt getAnnotationSet(Pair<AnnotationsAttribute> attrs) {
        AnnotationSetCt annoSet = new AnnotationSetCt();
        // Index 0 of the pair is the visible attribute and index 1 the invisible one, so visible
        // annotations come first. A null entry means the attribute is absent.
        for (int i = 0; i < attrs.size(); ++i) {
            AnnotationsAttribute aa = attrs.get(i);
            if (aa != null) {
                for (org.vellario.ext.javassist.bytecode.annotation.Annotation anno : aa.getAnnotations()) {
                    addAnnotationValue(annoSet, anno);
                }
            }
        }
        return annoSet;
    }

    static void addAnnotationValue(AnnotationSetCt annoSet, org.vellario.ext.javassist.bytecode.annotation.Annotation anno) {
        // A recognized container is replaced by its elements. Otherwise the annotation itself is
        // added, with its members.
        IList<AnnotationValCt> annos = getRepeatedAnnotations(anno);
        if (annos != null) {
            annoSet.getAnnotations().addAll(annos);
        } else {
            annoSet.getAnnotations().add(getAnnotationValue(anno));
        }
    }

    static AnnotationValCt getAnnotationValue(org.vellario.ext.javassist.bytecode.annotation.Annotation anno) {
        // Only the type name is stored, so building the value does not load the annotation class.
        AnnotationValCt value = new AnnotationValCt(new JavassistImpl.ReferencedCtClass(anno.getTypeName()));
        Set<String> names = anno.getMemberNames();
        // A null name set is treated like an annotation without members.
        if (names != null) {
            for (String name : names) {
                MemberValue mv = anno.getMemberValue(name);
                value.getParameters().add(getParameter(name, null, mv));
            }
        }
        return value;
    }

    // Returns null if this is neither a repeated annotation nor a repeatable annotation
    static IList<AnnotationValCt> getRepeatedAnnotations(org.vellario.ext.javassist.bytecode.annotation.Annotation anno) {
        Set<String> names = anno.getMemberNames();
        // A container is recognized only by shape: exactly one member, named "value", holding an
        // array of annotation values. Any annotation with that shape is a candidate, whatever its
        // own type.
        if (names != null && names.size() == 1 && ICollectionTools.getSingle(names).equals("value")) {
            MemberValue mv = anno.getMemberValue("value");
            if (mv instanceof ArrayMemberValue) {
                ArrayMemberValue amv = (ArrayMemberValue) mv;
                MemberValue[] values = amv.getValue();
                AnnotationMemberValue[] anmvs = ArrayTools.convertIf(values, AnnotationMemberValue.class);
                // A null result from the conversion leaves the annotation unexpanded. If the array
                // is empty, an empty list is returned and the container contributes nothing to the
                // set.
                if (anmvs != null) {
                    IList<AnnotationValCt> annos = GapList.create();
                    for (AnnotationMemberValue v : anmvs) {
                        org.vellario.ext.javassist.bytecode.annotation.Annotation anno2 = v.getValue();
                        String cn = anno2.getTypeName();
                        CtClass cc = JavassistTools.getClass(cn);
                        // A single element whose type cannot be resolved or is not @Repeatable
                        // makes the whole container count as an ordinary annotation. Elements
                        // already collected are then discarded.
                        if (cc == null || !isRepeatableAnnotationClass(cc)) {
                            return null; // Not a repeated annotation
                        }
                        annos.add(getAnnotationValue(anno2));
                    }
                    return annos;
                }
            }
        }
        return null; // Not a repeatable annotation
    }

    static boolean isRepeatableAnnotationClass(CtClass clazz) {
        // getRawAnnotation wraps a ClassNotFoundException in a RuntimeException, so an annotation
        // type whose own annotations cannot be loaded fails here instead of returning false.
        return clazz.isAnnotation() && (getRawAnnotation(clazz, Repeatable.class) != null);
    }

    static AnnotationParameterCt getParameter(String name, String type, MemberValue mv) {
        Object value;
        if (mv instanceof ArrayMemberValue) {
            ArrayMemberValue amv = (ArrayMemberValue) mv;
            // When no type is given, it is inferred from the value. An explicitly passed type is
            // used unchanged, including for arrays.
            if (type == null) {
                // An empty array carries no element type, so String[] is assumed. Declared types
                // passed in from getDefaultAnnotationValue(CtClass) bypass this guess.
                if (amv.getType() == null) {
                    // If empty, we do not have access to type!
                    type = "java.lang.String[]";
                } else {
                    type = getType(amv.getType()); // type of array elements
                }
            }
            MemberValue[] mvs = amv.getValue();
            int size = mvs.length;
            Array<Object> array = new Array<Object>(size);
            for (int i = 0; i < mvs.length; ++i) {
                MemberValue elem = mvs[i];
                // Elements go through getValue, which has no branch for arrays. Annotation members
                // cannot hold nested arrays, so an element is never an ArrayMemberValue.
                Object elemValue = getValue(elem);
                array.set(i, elemValue);
            }
            value = array;
        } else {
            if (type == null) {
                type = getType(mv);
            }
            value = getValue(mv);
        }

        return createParameter(name, type, value);
    }

    static AnnotationParameterCt createParameter(String name, Object type, Object value) {
        // getParameter always passes a String here. Any type that is neither a Class nor a String
        // fails with an AssertionError.
        if (type instanceof Class) {
            CtClass cc = JavassistTools.getClass((Class) type);
            return new AnnotationParameterCt(name, new JavassistImpl.ReferencedCtClass(cc), value);
        } else if (type instanceof String) {
            return new AnnotationParameterCt(name, new JavassistImpl.ReferencedCtClass((String) type), value);
        } else {
            throw new AssertionError();
        }
    }

    /**
     * This returns the type name of a single value. For enum and annotation values it is the
     * member's own type name. Class values report java.lang.Class, not the referenced class. An
     * unknown MemberValue kind fails with an AssertionError.
     */
    static String getType(MemberValue mv) {
        if (mv instanceof IntegerMemberValue) {
            return int.class.getName();
        } else if (mv instanceof LongMemberValue) {
            return long.class.getName();
        } else if (mv instanceof ByteMemberValue) {
            return byte.class.getName();
        } else if (mv instanceof ShortMemberValue) {
            return short.class.getName();
        } else if (mv instanceof DoubleMemberValue) {
            return double.class.getName();
        } else if (mv instanceof FloatMemberValue) {
            return float.class.getName();
        } else if (mv instanceof CharMemberValue) {
            return char.class.getName();
        } else if (mv instanceof BooleanMemberValue) {
            return boolean.class.getName();
        } else if (mv instanceof StringMemberValue) {
            return String.class.getName();
        } else if (mv instanceof ClassMemberValue) {
            return Class.class.getName();
        } else if (mv instanceof EnumMemberValue) {
            EnumMemberValue emv = (EnumMemberValue) mv;
            return emv.getType();
        } else if (mv instanceof AnnotationMemberValue) {
            AnnotationMemberValue amv = (AnnotationMemberValue) mv;
            org.vellario.ext.javassist.bytecode.annotation.Annotation anno = amv.getValue();
            return anno.getTypeName();
        } else {
            throw new AssertionError(mv.getClass());
        }
    }

    /**
     * Primitives are returned boxed. Enum and Class values come back as names, as returned by
     * Javassist, not as loaded objects. Nested annotations are converted recursively into
     * AnnotationValCt.
     */
    static Object getValue(MemberValue mv) {
        if (mv instanceof IntegerMemberValue) {
            return ((IntegerMemberValue) mv).getValue();
        } else if (mv instanceof LongMemberValue) {
            return ((LongMemberValue) mv).getValue();
        } else if (mv instanceof ByteMemberValue) {
            return ((ByteMemberValue) mv).getValue();
        } else if (mv instanceof ShortMemberValue) {
            return ((ShortMemberValue) mv).getValue();
        } else if (mv instanceof DoubleMemberValue) {
            return ((DoubleMemberValue) mv).getValue();
        } else if (mv instanceof FloatMemberValue) {
            return ((FloatMemberValue) mv).getValue();
        } else if (mv instanceof CharMemberValue) {
            return ((CharMemberValue) mv).getValue();
        } else if (mv instanceof BooleanMemberValue) {
            return ((BooleanMemberValue) mv).getValue();
        } else if (mv instanceof StringMemberValue) {
            return ((StringMemberValue) mv).getValue();
        } else if (mv instanceof ClassMemberValue) {
            return ((ClassMemberValue) mv).getValue();
        } else if (mv instanceof EnumMemberValue) {
            return ((EnumMemberValue) mv).getValue();
        } else if (mv instanceof AnnotationMemberValue) {
            org.vellario.ext.javassist.bytecode.annotation.Annotation anno = ((AnnotationMemberValue) mv).getValue();
            return getAnnotationValue(anno);
        } else {
            throw new AssertionError(mv.getClass());
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Get default annotation value of an annotation class.
     * 
     * @param clazz
     *            annotation class
     * @return annotation
     */
    public static AnnotationValCt getDefaultAnnotationValue(CtClass clazz) {
        // This fails for non-annotation classes before any method is inspected.
        CheckTools.check(clazz.isAnnotation(), "Not an annotation class: {}", clazz.getName());
        AnnotationValCt value = new AnnotationValCt(new JavassistImpl.ReferencedCtClass(clazz));

        CtMethod[] cms = clazz.getDeclaredMethods();
        for (CtMethod cm : cms) {
            // The member's type is taken from its declared return type in the signature, not from
            // the default value. An empty array default therefore still gets its real element
            // type.
            ReflectSignature.GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(cm.getSignature());
            ReflectSignature.GenericType gt = gmt.getReturnType();
            String type = ReflectSignature.getJavaSignature(gt);

            // A member declared without a default has no value to give and is left out.
            MemberValue mv = getDefaultAnnotationValue(cm);
            if (mv != null) {
                value.getParameters().add(getParameter(cm.getName(), type, mv));
            }
        }

        return value;
    }

    static MemberValue getDefaultAnnotationValue(CtBehavior method) {
        MethodInfo minfo = JavassistTools.getMethodInfo(method);
        // The attribute is looked up on the method's MethodInfo. A member declared without a
        // default has none, and ada is then null.
        AnnotationDefaultAttribute ada = (AnnotationDefaultAttribute) minfo.getAttribute(AnnotationDefaultAttribute.tag);
        return (ada != null) ? ada.getDefaultValue() : null;
    }

    static Object[] getAnnotationsByType(CtClass cc, Class<?> annotationClass) {
        try {
            IList<Object> list = GapList.create();
            // For a @Repeatable type a single occurrence is read directly, several through their
            // container annotation: its value() is called reflectively, and each element is copied.
            Repeatable repeatable = annotationClass.getAnnotation(Repeatable.class);
            if (repeatable == null) {
                Annotation an = (Annotation) cc.getAnnotation(annotationClass);
                if (an != null) {
                    list.add(an);
                }
            } else {
                Annotation an = (Annotation) cc.getAnnotation(annotationClass);
                if (an != null) {
                    list.add(an);
                }
                Class<?> c = repeatable.value();
                an = (Annotation) cc.getAnnotation(c);
                if (an != null) {
                    Method m = c.getMethod("value");
                    Object[] vals = (Object[]) m.invoke(an);
                    for (Object val : vals) {
                        list.add(val);
                    }
                }
            }
            return list.toArray();
        } catch (Exception e) {
            throw new WrapperException(e);
        }
    }

}
