package org.vellario.ext.org.magicwerk.brownies.javassist;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.vellario.ext.javassist.CannotCompileException;
import org.vellario.ext.javassist.ClassPool;
import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtConstructor;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.javassist.CtMember;
import org.vellario.ext.javassist.CtMethod;
import org.vellario.ext.javassist.CtNewMethod;
import org.vellario.ext.javassist.Loader;
import org.vellario.ext.javassist.Modifier;
import org.vellario.ext.javassist.NotFoundException;
import org.vellario.ext.javassist.bytecode.AccessFlag;
import org.vellario.ext.javassist.bytecode.AttributeInfo;
import org.vellario.ext.javassist.bytecode.BootstrapMethodsAttribute;
import org.vellario.ext.javassist.bytecode.ClassFile;
import org.vellario.ext.javassist.bytecode.CodeAttribute;
import org.vellario.ext.javassist.bytecode.CodeIterator;
import org.vellario.ext.javassist.bytecode.ConstPool;
import org.vellario.ext.javassist.bytecode.ExceptionsAttribute;
import org.vellario.ext.javassist.bytecode.FieldInfo;
import org.vellario.ext.javassist.bytecode.InnerClassesAttribute;
import org.vellario.ext.javassist.bytecode.LocalVariableAttribute;
import org.vellario.ext.javassist.bytecode.MethodInfo;
import org.vellario.ext.javassist.bytecode.Opcode;
import org.vellario.ext.javassist.bytecode.SignatureAttribute;
import org.vellario.ext.javassist.bytecode.SourceFileAttribute;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.CollectionTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.StreamTools;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.Access;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.NestedClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.GenericClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.GenericMethodType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.GenericSingleType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.GenericType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringPrinter;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Tool methods for Javassist.
 */
public class JavassistTools {
	static final Logger LOG = LoggerFactory.getLogger(JavassistTools.class);

	static boolean DUMP_CLASS_FILES = false;
	static String DUMP_CLASS_DIRECTORY = "tmp";

	
	public static String getModuleName(CtClass cc) {
		return getModuleName(getClassFile(cc));
	}

	public static String getModuleName(ClassFile cf) {
		ConstPool cp = cf.getConstPool();
		
		// Constant pool index 0 is unused, so the scan starts at 1. The first Module entry gives
		// the name, and a class without one yields null.
		for (int i=1; i<cp.getSize(); i++) {
			if (cp.getTag(i) == ModuleInfoTag) {
				return cp.getModuleInfo(i);
			}
		}
		
		return null;
	}
	/**
	 * This matches the tag the class file format assigns to Module constants in the constant pool.
	 */
	static final int ModuleInfoTag = ConstPool.CONST_Module;
	
	// -------------------------------------------------------------------------------------------------

	static final JavassistImpl REFLECT = new JavassistImpl();
	private static JavassistClassPool classPool;
	
	public static IList<CtBehavior> getAllMethods(CtClass clazz) {
		return REFLECT.getAllMethods(clazz);
	}
	
	public static String getSourceFileName(CtClass clazz) {
		ClassFile cf = getClassFile(clazz);
		if (cf == null)
			return null;
		SourceFileAttribute sfa = (SourceFileAttribute) cf.getAttribute(SourceFileAttribute.tag);
		return sfa != null ? sfa.getFileName() : null;
	}
	
	/**
	 * Return access for given class, see Access.
	 * 
	 * @param clazz     class to get access for
	 * @return access   access
	 */
	public static Access getAccess(CtClass clazz) {
		return REFLECT.getClassAccess(clazz);
	}
	/**
	 * Return if given class is static.
	 * 
	 * @param clazz     class
	 * @return true     if static
	 */
	public static boolean isStatic(CtClass clazz) {
		return REFLECT.isClassStatic(clazz);
	}
	/**
	 * Return if given class is abstract.
	 *
	 * @param clazz     class
	 * @return true     if abstract
	 */
	public static boolean isAbstract(CtClass clazz) {
		return REFLECT.isClassAbstract(clazz);
	}
	/**
	 * Return if given class is final.
	 * 
	 * @param clazz     class
	 * @return true     if final
	 */
	public static boolean isFinal(CtClass clazz) {
		return REFLECT.isClassFinal(clazz);
	}
	
	/**
	 * Return type of class.
	 * 
	 * @param clazz     class
	 * @return type     type of class
	 */
	public static ClassType getClassType(CtClass clazz) {
		return REFLECT.getClassType(clazz);
	}
	
	/**
	 * Return nested type of class.
	 * 
	 * @param clazz     class
	 * @return type     nested type of class
	 */
	public static NestedClassType getNestedClassType(CtClass clazz) {
		return REFLECT.getNestedClassType(clazz);
	}
	
	public static int compareByDependency(CtClass clazz1, CtClass clazz2) {
		return REFLECT.compareByDependency(clazz1, clazz2);
	}
	
	public static Access getAccess(CtBehavior executable) {
		return REFLECT.getMethodAccess(executable);
	}

	public static boolean isConstructor(CtBehavior executable) {
		return REFLECT.isMethodConstructor(executable);
	}

	public static boolean isInstanceConstructor(CtBehavior cm) {
		return REFLECT.isMethodInstanceConstructor(cm);
	}
	
	public static boolean isClassConstructor(CtBehavior cm) {
		return REFLECT.isMethodClassConstructor(cm);
	}

	public static boolean isStatic(CtBehavior executable) {
		return REFLECT.isMethodStatic(executable);
	}

	public static boolean isAbstract(CtBehavior executable) {
		return REFLECT.isMethodAbstract(executable);
	}

	public static boolean isFinal(CtBehavior executable) {
		return REFLECT.isMethodFinal(executable);
	}

	public static boolean isSynchronized(CtBehavior executable) {
		return REFLECT.isMethodSynchronized(executable);
	}

	public static Access getAccess(CtField field) {
		return REFLECT.getFieldAccess(field);
	}

	public static boolean isStatic(CtField field) {
		return REFLECT.isFieldStatic(field);
	}
	
	public static boolean isFinal(CtField field) {
		return REFLECT.isFieldFinal(field);
	}

	/**
	 * Return simple name of given class, see ClassTools.getLocalNameByDollar.
	 * 
	 * @param cc    class
	 * @return      class simple name
	 */
	public static String getClassSimpleName(CtClass cc) {
		String name = cc.getSimpleName();
		return ClassTools.getLocalNameByDollar(name);
	}

	/**
	 * Return name of constructor or method.
	 * 
	 * @param cm        constructor or method
	 * @return name     method name (<clinit> used for static constructors)
	 */
	public static String getMethodName(CtBehavior cm) {
		if (cm instanceof CtConstructor) {
			// A static initializer is named "<clinit>", and an instance constructor is named after
			// the local part of its class name.
			if (Modifier.isStatic(cm.getModifiers())) {
				return "<clinit>";
			} else {
				return getClassSimpleName(cm.getDeclaringClass());
			}
		} else {
			return cm.getName();
		}
	}

	public static ClassFile getClassFile(String classFile) {
		InputStream is = null;
		try {
			is = StreamTools.getFileInputStream(classFile);
			return getClassFile(is);
		} finally {
			// The stream is closed even when parsing fails. IOException while parsing surfaces as
			// RuntimeException.
			StreamTools.close(is);
		}
	}

	public static ClassFile getClassFile(InputStream is) {
		try {
			DataInputStream dis = new DataInputStream(is);
			ClassFile cl = new ClassFile(dis);
			return cl;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String getClassNameFromFile(String classFile) {
		ClassFile cl = JavassistTools.getClassFile(classFile);
		return cl.getName();
	}
	
	public static String getClassesDirFromFile(String classFile) {
		String className = JavassistTools.getClassNameFromFile(classFile);
		return getClassesDirFromClassName(className, classFile);
	}
	
	public static String getClassesDirFromClass(CtClass cc, String classFile) {
		return getClassesDirFromClassName(cc.getName(), classFile);
	}

	public static String getClassesDirFromClassName(String className, String classFile) {
		// classFile must end with the relative path derived from the class name. That suffix is
		// stripped to give the classes directory.
		String classRelFile = ClassTools.getClassFileFromClass(className);
		FilePath classPath = FilePath.of(classFile);
		return classPath.remove(FilePath.of(classRelFile)).getPath();
	}

	public static CtClass getClassFromFile(String classFile) {
		InputStream is = null;
		try {
			is = StreamTools.getFileInputStream(classFile);
			return getClass(is);
		} finally {
			StreamTools.close(is);
		}
	}

	public static CtClass getClass(InputStream is) {
		try {
	        ClassPool cp = getClassPool();
			CtClass cc = cp.makeClass(is);
			return cc;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static CtClass getClass(byte[] bytes) {
		InputStream is = StreamTools.getInputStream(bytes);
		return getClass(is);
	}

    /**
     * init() replaces this loader. The static block at the end of the class runs init() after all
     * field initializers, so the pool passed here is not the one later in use.
     */
    private static JavassistClassLoader classLoader = new JavassistClassLoader(classPool);

	/**
	 * CtClass for Object.
	 */
	public static CtClass OBJECT_CLASS;

	/**
	 * Calling this again discards the whole pool, including cached CtClass instances and the set
	 * of unknown names. CtClass objects obtained before are not members of the new pool, and
	 * identity checks such as isAssignableFrom will no longer match them against new lookups.
	 */
	public static void init() {
		classPool = new JavassistClassPool();
		classPool.appendSystemPath();
		classLoader = new JavassistClassLoader(classPool);

		try {
			OBJECT_CLASS = classPool.get("java.lang.Object");
		} catch (NotFoundException e) {
			throw new WrapperException(e);
		}
	}
	
	public static JavassistClassLoader getClassLoader() {
		return classLoader;
	}

	public static Set<CtClass> getPoolClasses() {
		return classPool.getClasses();
	}
	
	public static void appendJarFile(String jarFile) {
		try {
			classPool.appendClassPath(jarFile);
		} catch (NotFoundException e) {
			throw new WrapperException(e);
		}
	}

	public static void appendPathList(String pathList) {
		try {
			classPool.appendPathList(pathList);
		} catch (NotFoundException e) {
			throw new WrapperException(e);
		}
	}

	public static ClassPool getClassPool() {
		return classPool;
	}
	
	// TODO: cache class analysis
	/** Return whether given class can be assigned from given from class. */
	public static boolean isAssignableFrom(CtClass clazz, CtClass from) {
		try {
			if (from == clazz)
				return true;

			// The first pass never starts at clazz, because of the check above. Reaching clazz
			// while walking up means it is a superclass, and running past the root (null) means it
			// is not.
			do {
				// loop on superclasses and interfaces
				if (from == null)
					return false;

				if (doIsAssignableFrom(clazz, from))
					return true;
				from = from.getSuperclass();
			} while (from != clazz);

			return true;
		} catch (NotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This is a depth-first walk over superinterfaces with no visited set, so an interface
	 * reachable along several paths is checked each time.
	 */
	private static boolean doIsAssignableFrom(CtClass obj, CtClass from) {
		try {
			CtClass is[] = from.getInterfaces();
			for (CtClass i : is) {
				if (i == obj)
					return true;

				if (doIsAssignableFrom(obj, i))
					return true;
			}
			return false;
		} catch (NotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Return referenced class names in binary name format for class, see CtClass.getRefClasses.
	 * 
	 * @return class names
	 */
	public static Set<String> getReferencedClasses(CtClass cc) {
		Collection<String> classes = cc.getRefClasses();
		// The result is always a new mutable set, and it is empty when getRefClasses returns null.
		if (classes != null)
			return new HashSet<String>(classes);
		else
			return new HashSet<String>();
	}
	
	/**
	 * Return referenced class names in binary name format for class, see CtClass.getRefClasses().
	 * This version removes InnerClassesAttribute from class file before retrieving referenced classes
	 * and adds it again afterwards.
	 * 
	 * @return class names
	 */
	public static Set<String> getReferencedClasses2(CtClass cc) {
		// Remove InnerClassesAttribute
		ClassFile cf = cc.getClassFile();
		List<AttributeInfo> ats = cf.getAttributes();
		InnerClassesAttribute ica = null;
		// indexOfIf yields -1 when there is no InnerClassesAttribute.
		int index = CollectionTools.indexOfIf(ats, at -> at instanceof InnerClassesAttribute);
		if (index != -1) {
			// The attribute list of the class file is changed in place. Without this removal,
			// getRefClasses would also report classes named only in the inner class table.
			ica = (InnerClassesAttribute) ats.remove(index);
		}
		
		// Retrieve referenced classes w/o InnerClassesAttribute
		Collection<String> classes = cc.getRefClasses();
		if (index != -1) {
			// Reinserting at the old index keeps the attribute order of the class file unchanged.
			ats.add(index, ica);
		}
		if (classes != null)
			return new HashSet<String>(classes);
		else
			return new HashSet<String>();
	}

	/** Return superclass name based on class file (i.e. bytecode format). */
	static String doGetRefSuperclass(CtClass clazz) {
		// A class file records java.lang.Object as the superclass of an interface, but null is
		// returned here instead.
		if (clazz.isInterface())
			return null;
		else if (clazz.isPrimitive())
			return null;
		else if (clazz.isArray())
			return "java.lang.Object";
		else {
			return getClassFile(clazz).getSuperclass();
		}
	}
	
	static final IList<String> arrayInterfaces = GapList.create("java.lang.Cloneable", "java.io.Serializable").unmodifiableList();

	/** Return interface names based on class file (i.e. bytecode format). */
	static IList<String> doGetRefInterfaces(CtClass clazz) {
		if (clazz.isPrimitive()) {
			return GapList.EMPTY();
		} else if (clazz.isArray()) {
			return arrayInterfaces;
		} else {
			return GapList.create(getClassFile(clazz).getInterfaces());
		}
	}

	public static GenericType getGenericFieldType(CtField field) {
		String sig = field.getGenericSignature();
		if (sig == null)
			sig = field.getSignature();
		return ReflectSignature.getGenericTypeFromBytecodeSignature(sig);
	}

	public static GenericClassType getGenericClassType(CtClass clazz) {
		String genSig = clazz.getGenericSignature();
		String sig = REFLECT.getClassBytecodeSignature(clazz);
		return ReflectSignature.getGenericClassTypeFromBytecodeSignature(sig, genSig);
	}

	/**
	 * Return generic method type for given method.
	 * 
	 * @param method   method
	 * @return         generic method type
	 */
	public static GenericMethodType getGenericMethodType(CtBehavior method) {
		// Be sure to use signature of method
		String sig = method.getGenericSignature();
		if (sig == null)
			sig = method.getSignature();
		GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(sig);
		
		// Handle exceptions
		if (gmt.getExceptionTypes().isEmpty()) {
			// Exceptions are not handled in bytecode type -> need to add them
			IList<String> types = getExceptionTypesNames(method);
			gmt.setExceptionTypes(GapList.create(types.stream().map(s -> {
				GenericSingleType gst = new GenericSingleType(s);
				GenericType gt = new GenericType();
				gt.getNestedTypes().add(gst);
				return gt;
			}).collect(Collectors.toList())));
		}
		
		// Append annotations for parameters
		IList<JavassistAnnotations.AnnotationSetCt> as = JavassistAnnotations.getDeclaredParameterAnnotationSet(method);
		// The annotation list is padded with null or cut to the parameter count from the
		// signature, so index i always refers to parameter i.
		as.resize(gmt.getParameterTypes().size(), null);
		IList<ReflectAnnotations.IAnnotationSet> as2 = (IList) as;
		gmt.setParameterAnnotations(as2);

		return gmt;
	}
	
	/**
	 * Return class name of return type of given method.
	 * 
	 * @param method   method
	 * @return return type name
	 */
	public static String getReturnTypeName(CtBehavior method) {
		// Element 0 of the parsed list is the return type, and the remaining elements are the
		// parameter types in order.
		IList<String> cns = ReflectSignature.getClassNamesFromMethodBytecodeSignature(method.getSignature());
		return cns.getFirst();
	}

	/**
	 * Return class names of parameter types of given method.
	 * 
	 * @param method   method
	 * @return parameter type names
	 */
	public static IList<String> getParameterTypeNames(CtBehavior method) {
		IList<String> cns = ReflectSignature.getClassNamesFromMethodBytecodeSignature(method.getSignature());
		// Dropping element 0, the return type, leaves only the parameter types.
		cns.remove(0);
		return cns;
	}

	/**
	 * Return class names of exception types of given method.
	 * 
	 * @param method   method
	 * @return exception type names
	 */
	public static IList<String> getExceptionTypesNames(CtBehavior method) {
		IList<String> types = GapList.create();
        ExceptionsAttribute ea = getMethodInfo(method).getExceptionsAttribute();
        if (ea != null) {
            for (String name: ea.getExceptions()) {
            	types.add(name);
            }
        }
        return types;
	}
	
	// -------------------------------------------------------------------------------------------------

	public static IList<String> getParameterNames(CtBehavior method) {
		int numParams = getNumParameters(method);
		
		// Methods without parameters return early, so no code or local variable attribute is read.
		if (numParams == 0) {
			return GapList.create();
		}

		JavassistMethods jm = new JavassistMethods(method);
		MethodInfo mi = getMethodInfo(method);
		CodeAttribute ca = mi.getCodeAttribute();
		LocalVariableAttribute lva = null;
		IList<String> names = null;

		if (ca != null) {
			lva = (LocalVariableAttribute) ca.getAttribute(LocalVariableAttribute.tag);
			if (lva != null) {
				names = getLocalNames(lva);
			}
		}
		
		// Remove implicit parameters and fix missing names
		if (names != null) {
			if (jm.isEnumClass()) {
				if (jm.isConstructor()) {
					// Enum constructors carry the implicit name and ordinal parameters in slots 1
					// and 2, which have no names. For example, E(String, int, int x) with entries
					// this@0 and x@3 gives [this, null, null, x], then [null, null, x], then
					// [name$, ordinal$, x].
					if (jm.startsWithParameterTypes(String.class.getName(), int.class.getName()) &&
							names.size() >= 1 && "this".equals(names.get(0))) {
						// Remove local var "this"
						names.remove(0);
						names.resize(numParams, null);
						// Fix missing names for enum constructor parameters
						names.put(0, "name$");
						names.put(1, "ordinal$");
					}
				} else if (jm.isEnumMethodValueOf()) {
					// The generated valueOf(String) has no local variable entries, so its only
					// parameter gets the name "name$".
					if (names.size() == 0) {
						names.add("name$");
					}
				}
			} else if (jm.isLambdaMethod()) {
				// Instance lambdas have "this" in slot 0. Missing names get "arg<i>$", and the
				// trailing $ tells them apart from the plain "arg<i>" fallback below.
				int start = jm.isStatic() ? 0 : 1;
				if (start == 1) {
					// Javassist returns parameter this which we need to remove
					names.remove(0);
				} 
				names.resize(numParams, null);
				// Fix missing names
				for (int i = 0; i < numParams; i++) {
					if (names.get(i) == null) {
						names.set(i, "arg" + i + "$");
					}
				}
			} else if (jm.isConstructor()) {
				// Remove empty slot following "this"
				if (names.size() >= 2 && "this".equals(names.get(0)) && names.get(1) == null) {
					names.remove(1);
				}
				// Remove local var "this"
				if (names.size() >= 1 && "this".equals(names.get(0))) {
					names.remove(0);
				}
			} else if (!jm.isStatic() && !jm.isConstructor()) {
				// Remove local var "this"
				if (names.size() >= 1 && "this".equals(names.get(0))) {
					names.remove(0);
				}
			}
		} 
		
		boolean hasNames = true;
		if (names == null) {
			names = GapList.create();			
			hasNames = false;
		}
		
		boolean create = false;
		// resize both pads with null and drops surplus entries, so locals valid from pc 0 beyond
		// the parameters are cut off. For example, three names for two parameters keep the first
		// two.
		names.resize(numParams, null);
		for (int i = 0; i < numParams; i++) {
			if (names.get(i) == null) {
				// Parameters without a local variable entry, and all parameters when the method
				// has no code or table, are named arg0, arg1, and so on.
				names.set(i, "arg" + i);
				create = true;
			}
		}
		
		if (create) {
			jm.isSynthetic();
			boolean anonymousConstructor = jm.isConstructor() && !REFLECT.getNestedClassType(method.getDeclaringClass()).isStatic();
		}

		assert names.size() == numParams;
		return names;
	}

	// -------------------------------------------------------------------------------------------------

	static String format(LocalVariableAttribute lva) {
		StringPrinter buf = new StringPrinter();
		int num = lva.tableLength();
		for (int i = 0; i < num; i++) {
			int start = lva.startPc(i);
			int length = lva.codeLength(i);
			int slot = lva.index(i);
			String name = lva.variableName(i);
			String signature = lva.descriptor(i);
			buf.println("start={}, length={}, slot={}, name={}, signature={}", start, length, slot, name,
					signature);
		}
		return buf.toString();
	}

	static IList<String> getLocalNames(LocalVariableAttribute lva) {
		int num = lva.tableLength();
		// The result is indexed by variable order, not by slot, except where gaps are padded with
		// null. For example, "this" at slot 0 and x at slot 2 with nothing at slot 1 give [this,
		// null, x].
		IList<String> names = new GapList<>(2 * num);
		
		// Build list of names of variables which are valid from the start of the method
		int nextSlot = 0;
		for (int i = 0; i < num; i++) {
			int start = lva.startPc(i);
			// Parameters are in scope from pc 0. Locals declared later start after pc 0 and are
			// left out.
			if (start <= 0) {  // (skip variables declared later in the method)
				int slot = lva.index(i);
				String sig = lva.descriptor(i);
				String name = lva.variableName(i);
				if (slot > nextSlot) {
					// fill gap in slots with null names
					names.resize(slot, null);
				}
				// long and double take two slots, so the next expected slot skips past them
				// without adding a null.
				nextSlot = slot + ReflectSignature.getNumSlots(sig);
				names.add(name);
			}
		}
		
		return names;
	}

	static ClassFile getClassFile(CtClass clazz) {
		return clazz.getClassFile2();
	}

	static MethodInfo getMethodInfo(CtBehavior method) {
		return method.getMethodInfo2();
	}
	static FieldInfo getFieldInfo(CtField field) {
		return field.getFieldInfo2();
	}

	/**
	 * Return signature for member. This is the generic signature if present, else the normal
	 * signature.
	 */
	public static String getSignatureInfo(CtMember member) {
		String sig = member.getGenericSignature();
		if (sig == null)
			sig = member.getSignature();
		return sig;
	}

	/**
	 * Return signature for field information. This returns the signature (not the
	 * generic signature).
	 */
	public static String getSignature(FieldInfo fi) {
		return fi.getDescriptor();
	}

	/**
	 * Return signature for method information. This returns the signature (not the
	 * generic signature).
	 */
	public static String getSignature(MethodInfo mi) {
		return mi.getDescriptor();
	}

	/**
	 * Return generic signature for field information, i.e. the content of its
	 * SignatureAttribute, or null if there is no such attribute.
	 */
	public static String getGenericSignature(FieldInfo fi) {
		SignatureAttribute sa = (SignatureAttribute) fi.getAttribute("Signature");
		return sa != null ? sa.getSignature() : null;
	}

	/**
	 * Return generic signature for method information, i.e. the content of its
	 * SignatureAttribute, or null if there is no such attribute.
	 */
	public static String getGenericSignature(MethodInfo mi) {
		SignatureAttribute sa = (SignatureAttribute) mi.getAttribute("Signature");
		return sa != null ? sa.getSignature() : null;
	}

	/**
	 * Return concatenated name+signature for method information. Signature is in
	 * bytecode format.
	 */
	public static String getNameWithSignature(MethodInfo mi) {
		return mi.getName() + mi.getDescriptor();
	}

	// -------------------------------------------------------------------------------------------------
	
	/**
	 * Return class names for LDC and LDC_W instructions.
	 * 
	 * @param cm       constructor or method
	 * @return         class names
	 */
	public static IList<String> getLdcRefClasses(CtBehavior cm) {
		IList<String> cns = GapList.create();
		// getMethodInfo(), unlike getMethodInfo2(), checks that the declaring class may be
		// modified and marks it changed. It throws for a frozen class, and afterwards
		// loadClasses(false) treats the class as modified.
		MethodInfo mi = cm.getMethodInfo();
		ConstPool cp = mi.getConstPool();
		CodeAttribute ca = mi.getCodeAttribute();
		
		if (ca != null) {
			try {
				CodeIterator ci = ca.iterator();
				while (ci.hasNext()) {
					int i = ci.next();
					int op = ci.byteAt(i);
					// The LDC operand is a one-byte unsigned constant pool index, and the LDC_W
					// operand is a two-byte index. Only Class entries are collected, as produced
					// by class literals, while strings and numbers loaded the same way are
					// ignored.
					if (op == Opcode.LDC) {
						int index = ci.byteAt(i + 1);
						if (cp.getTag(index) == ConstPool.CONST_Class) {
							String cn = cp.getClassInfo(index);
							cns.add(ReflectSignature.getClassNameFromClassInfo(cn));
						}
					} else if (op == Opcode.LDC_W) {
						int index = ci.u16bitAt(i + 1);
						if (cp.getTag(index) == ConstPool.CONST_Class) {
							String cn = cp.getClassInfo(index);
							cns.add(ReflectSignature.getClassNameFromClassInfo(cn));
						}
					}
				}
			} catch (Exception e) {
				throw new WrapperException(e);
			}
		}
		
		return cns;
	}

	// -------------------------------------------------------------------------------------------------

	public static class BootstrapMethods {
		ClassFile classFile;
		BootstrapMethodsAttribute.BootstrapMethod[] bootstrapMethods;
	}
	
	public static class LambdaMetafactoryCall {
		public String className;
		public String methodName;
		public String methodSignature;
	}
	
	public static class InvokeDynamicCall {
		public int callIndex;
		public LambdaMetafactoryCall call;
		public int lineNumber;
	}

	/**
	 * Return BootstrapMethods for class.
	 * @param clazz    class
	 * @return         bootstrap methods
	 */
	public static BootstrapMethods getBootstrapMethods(CtClass clazz) {
		// Primitives and arrays have no BootstrapMethodsAttribute
		BootstrapMethods bms = new BootstrapMethods();
		if (clazz.isPrimitive() || clazz.isArray()) {
			return bms;
		}
		
		ClassFile cf = getClassFile(clazz);
		BootstrapMethodsAttribute bma = (BootstrapMethodsAttribute) cf.getAttribute(BootstrapMethodsAttribute.tag);
		if (bma == null) {
			return bms;
		}
		
		bms.classFile = cf;
		bms.bootstrapMethods = bma.getMethods();
		return bms;
	}

	/**
	 * Return bootstrap method call.
	 * @param bms       bootstrap methods for class as returned by getBootstrapMethods
	 * @param index     index of bootstrap method for class
	 * @return bootstrap method call
	 */
	public static LambdaMetafactoryCall getBootstrapMethodCall(BootstrapMethods bms, int index) {
		// bms.classFile is null when the class had no BootstrapMethods attribute, so index must
		// come from an invokedynamic instruction of a class that has one.
		ConstPool cp = bms.classFile.getConstPool();

		BootstrapMethodsAttribute.BootstrapMethod bm = bms.bootstrapMethods[index];

		// Get LambdaMetafactory info
		int methodRef = bm.methodRef;
		int factoryIndex = cp.getMethodHandleIndex(methodRef);
		String factoryClassName = cp.getMethodrefClassName(factoryIndex);
		String factoryMethodName = cp.getMethodrefName(factoryIndex);

		// Is info for lambda method?
		if (!"java.lang.invoke.LambdaMetafactory".equals(factoryClassName)) {
			return null;
		}
		if (!("metafactory".equals(factoryMethodName) || 
				"altMetafactory".equals(factoryMethodName))) {
			return null;
		}
		
		int[] args = bm.arguments;
		// For metafactory and altMetafactory the static arguments start with (samMethodType,
		// implMethod, instantiatedMethodType), so index 1 is the handle of the method that
		// implements the lambda.
		int calledRef = args[1];
		int calledIndex = cp.getMethodHandleIndex(calledRef);
		LambdaMetafactoryCall bmc = new LambdaMetafactoryCall();
		bmc.className = cp.getMethodrefClassName(calledIndex);
		bmc.methodName = cp.getMethodrefName(calledIndex);
		bmc.methodSignature = cp.getMethodrefType(calledIndex);
		
		return bmc;
	}

	/**
	 * Return invokedynamic calls for given method.
	 * 
	 * @param cm             constructor or method
	 * @param bsm            bootstrap methods
	 * @return               invokedynamic calls
	 */
	public static IList<InvokeDynamicCall> getInvokeDynamicCalls(CtBehavior cm, BootstrapMethods bsm) {
		IList<InvokeDynamicCall> calls = getInvokeDynamicCallIndexes(cm);

		for (InvokeDynamicCall call : calls) {
			call.call = getInvokeDynamicCallMethod(cm, bsm, call.callIndex);
		}
		
		return calls;
	}

	/**
	 * bsm must come from the class that declares cm, because the bootstrap index read here is only
	 * valid in that class's attribute.
	 */
	static LambdaMetafactoryCall getInvokeDynamicCallMethod(CtBehavior cm, BootstrapMethods bsm, int index) {
		MethodInfo mi = cm.getMethodInfo();
		ConstPool cp = mi.getConstPool();

		// Get bootstrap method index
		int bs = cp.getInvokeDynamicBootstrap(index);
		
		LambdaMetafactoryCall call = getBootstrapMethodCall(bsm, bs);
		return call;
	}
	
	static IList<InvokeDynamicCall> getInvokeDynamicCallIndexes(CtBehavior cm) {
		IList<InvokeDynamicCall> calls = GapList.create();
		
		// Like getLdcRefClasses, this uses getMethodInfo(), so the declaring class must not be
		// frozen and is marked changed.
		MethodInfo mi = cm.getMethodInfo();
		CodeAttribute ca = mi.getCodeAttribute();
		
		if (ca != null) {
			try {
				CodeIterator ci = ca.iterator();
				while (ci.hasNext()) {
					int i = ci.next();
					int op = ci.byteAt(i);
					if (op == Opcode.INVOKEDYNAMIC) {
						InvokeDynamicCall dc = new InvokeDynamicCall();
						// The two-byte operand is the constant pool index of the InvokeDynamic
						// entry. Its bootstrap method index points into the BootstrapMethods
						// attribute of the declaring class.
						dc.callIndex = ci.u16bitAt(i + 1);
						// getLineNumber yields -1 when the method has no line number table.
						dc.lineNumber = mi.getLineNumber(i);
						calls.add(dc);
					}
				}
			} catch (Exception e) {
				throw new WrapperException(e);
			}
		}
		return calls;
	}

	// -------------------------------------------------------------------------------------------------

	public static Executable getMethod(CtBehavior cm) {
		if (cm == null)
			return null;
		try {
			CtClass cc = cm.getDeclaringClass();
			Class<?> c = ReflectTools.getClass(cc.getName());

			CtClass[] cps = cm.getParameterTypes();
			Class<?>[] ps = new Class<?>[cps.length];
			for (int i = 0; i < ps.length; i++) {
				ps[i] = ReflectTools.getClass(cps[i].getName());
			}

			return ReflectTools.getAnyMethod(c, cm.getName(), ps);
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

	public static Field getField(CtField cf) {
		if (cf == null)
			return null;
		try {
			CtClass cc = cf.getDeclaringClass();
			Class<?> c = ReflectTools.getClass(cc.getName());
			return ReflectTools.getAnyField(c, cf.getName());
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

	public static Class<?> getClass(CtClass cc) {
		if (cc == null)
			return null;
		else {
			return ReflectTools.getClass(cc.getName());
		}
	}

	public static CtClass getReturnType(CtBehavior method) {
		try {
			if (method instanceof CtMethod) {
				return ((CtMethod) method).getReturnType();
			} else {
				// Constructors and class initializers report void as their return type.
				return CtClass.voidType;
			}
		} catch (NotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static CtClass getType(CtField field) {
		// The generic parse runs only with assertions enabled. checkGenericType always returns
		// true, so only an exception from parsing can make it fail.
		assert checkGenericType(field);
		
		try {
			return field.getType();
		} catch (NotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Parse generic type. */
	static boolean checkGenericType(CtField field) {
		GenericType gt = ReflectSignature.getGenericTypeFromBytecodeSignature(field.getSignature());
		assert gt != null;
		return true;
	}

	public static CtClass[] getParameterTypes(CtBehavior method) {
		try {
			return method.getParameterTypes();
		} catch (NotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isSynthetic(CtBehavior method) {
		MethodInfo methodInfo = JavassistTools.getMethodInfo(method);
		boolean synthetic = (methodInfo.getAccessFlags() & AccessFlag.SYNTHETIC) == AccessFlag.SYNTHETIC;
		return synthetic;
	}
	
	public static CtClass getClass(Class<?> clazz) {
		CtClass cc = JavassistTools.getClass(clazz.getName());
		// This throws when the pool cannot find the class, instead of returning null like
		// getClass(String).
		CheckTools.checkNonNull(cc, "Class not found: {}", clazz);
		return cc;
	}
	public static CtField getField(Field field) {
		CtClass cc = JavassistTools.getClass(field.getDeclaringClass());
		try {
			CtField cf = cc.getDeclaredField(field.getName());
			return cf;
		} catch (NotFoundException e) {
			throw new WrapperException(e);
		}
	}
	/**
	 * Declared methods are searched before constructors, and the first match wins. When nothing
	 * matches, an error is thrown rather than null returned.
	 */
	public static CtBehavior getMethod(Executable method) {
		CtClass cc = JavassistTools.getClass(method.getDeclaringClass());
		for (CtMethod cm : cc.getDeclaredMethods()) {
			if (match(method, cm)) {
				return cm;
			}
		}
		for (CtConstructor cm : cc.getDeclaredConstructors()) {
			if (match(method, cm)) {
				return cm;
			}
		}
		throw CheckTools.error("Method not found: {}", method);
	}
	
	/** 
	 * Return if method (Java) and ctMethod (Javassist) are equal.
	 */
	public static boolean match(Executable m, CtBehavior cm) {
		// Both arguments must belong to the same declaring class. This is checked only when
		// assertions are enabled.
		assert m.getDeclaringClass().getName().equals(cm.getDeclaringClass().getName());
		// Constructor names differ between the two APIs, so constructors are matched only by kind
		// and parameter types. Methods must also match by name.
		boolean mco = m instanceof Constructor;
		boolean cmco = cm instanceof CtConstructor;
		if (mco != cmco)
			return false;
		if (!mco && !m.getName().equals(cm.getName()))
			return false;
		
		// Compare number of parameters
		String cmSig = cm.getSignature();
		// Counts are compared first, so the per-parameter loop below runs only over lists of equal
		// length.
		if (ReflectSignature.getBytecodeSignatureNumParameters(cmSig) != m.getParameterCount())
			return false;
		// Compare parameter types
		Class<?>[] types = m.getParameterTypes();
		GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(cmSig);
		IList<GenericType> cmTypes = gmt.getParameterTypes();
		assert types.length == cmTypes.size();
		for (int i=0; i<types.length; i++) {
			Class<?> type = types[i];
			GenericType gt = cmTypes.get(i);
			if (!match(type, gt))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Return number of parameters for method.
	 * @param cm    cm
	 * @return      number of parameters
	 */
	public static int getNumParameters(CtBehavior cm) {
		String bmsig = cm.getSignature();
		return ReflectSignature.getBytecodeSignatureNumParameters(bmsig);
	}

	/** 
	 * Return if class and generictype are equal.
	 */
	public static boolean match(Class<?> c, GenericType gt) {
		String cs = ReflectTools.getName(c);
		String gts = gt.getClassBaseName();
		return ObjectTools.equals(cs, gts);
	}

	public static CtClass getClass(String className) {
		return classPool.getOrNull(className);
	}

	public static CtField getField(CtClass clazz, String name) {
		try {
			return clazz.getDeclaredField(name);
		} catch (NotFoundException e) {
			// Unlike getField(Field), a missing field gives null here rather than an exception.
			return null;
		}
	}

	public static IList<CtMethod> getMethods(CtClass clazz) {
		return GapList.create(clazz.getDeclaredMethods());
	}

	public static IList<CtField> getFields(CtClass clazz) {
		return GapList.create(clazz.getDeclaredFields());
	}

	public static IList<CtConstructor> getConstructors(CtClass clazz) {
		return GapList.create(clazz.getConstructors());
	}


	public static List<CtMethod> getMethods(String className, String methodName) {
		CtClass clazz = getClass(className);
		if (clazz == null)
			return new ArrayList<CtMethod>();
		else
			return getMethods(clazz, methodName);
	}

	public static CtClass getSuperclass(CtClass clazz) {
		try {
			return REFLECT.doGetSuperclass(clazz);
		} catch (NotFoundException e) {
			throw new WrapperException(e);
		}
	}
	
	public static CtClass[] getInterfaces(CtClass clazz) {
		try {
			return clazz.getInterfaces();
		} catch (NotFoundException e) {
			throw new WrapperException(e);
		}
	}
	
	public static IReflection.IReferencedClasses<CtClass> getAllSuperclasses(CtClass clazz) {
		return REFLECT.getParentClasses(clazz);
	}
	
	public static IList<CtClass> getAvailableSuperclasses(CtClass clazz) {
		IList<CtClass> classes = GapList.create();
		// The first element is always clazz itself. The walk stops silently at the first
		// superclass that cannot be resolved, and returns the chain found so far.
		do {
			classes.add(clazz);
			try {
				clazz = clazz.getSuperclass();
			} catch (NotFoundException e) {
				return classes;
			}
		} while (clazz != null);
		return classes;
	}
	
	public static IReflection.IReferencedClasses<CtClass> getAllInterfaces(CtClass clazz) {
		return REFLECT.getAllInterfaces(clazz);
	}
	
	public static JavassistImpl.ReferencedCtClass getRefSuperclass(CtClass clazz) {
		return REFLECT.getSuperclass(clazz);
	}

	public static JavassistImpl.ReferencedCtClass getNameSuperclass(CtClass clazz) {
		return REFLECT.getSuperclass(clazz, false);
	}
	
	public static JavassistImpl.ReferencedCtClasses getRefInterfaces(CtClass clazz) {
		return REFLECT.getInterfaces(clazz);
	}

	public static JavassistImpl.ReferencedCtClasses getNameInterfaces(CtClass clazz) {
		return REFLECT.getInterfaces(clazz, false);
	}

	public static JavassistImpl.ReferencedCtClasses getRefAllSuperclasses(CtClass clazz) {
		return (JavassistImpl.ReferencedCtClasses) REFLECT.getParentClasses(clazz);
	}

	public static JavassistImpl.ReferencedCtClasses getRefAllInterfaces(CtClass clazz) {
		return (JavassistImpl.ReferencedCtClasses) REFLECT.getAllInterfaces(clazz);
	}

	public static JavassistImpl.ReferencedCtClasses getRefAllTypes(CtClass clazz) {
		return (JavassistImpl.ReferencedCtClasses) REFLECT.getAllTypes(clazz);
	}

	public static List<CtMethod> getMethods(CtClass clazz, String methodName) {
		List<CtMethod> found = new ArrayList<>();

		// Note that there can be multiple methods for the same method name in case of
		// Generics/Overloading/Overriding
		IList<CtMethod> methods = getMethods(clazz);
		for (CtMethod m : methods) {
			if (m.getName().equals(methodName))
				found.add(m);
		}

		return found;
	}

	public static CtMethod getMethod(CtClass clazz, String methodName, String signature) {
		List<CtMethod> methods = getMethods(clazz, methodName);
		for (CtMethod method : methods) {
			if (REFLECT.getMethodBytecodeSignature(method).equals(signature)) {
				return method;
			}
		}
		return null;
	}

	public static CtMethod getMethod(String className, String methodName, String signature) {
		List<CtMethod> methods = getMethods(className, methodName);
		for (CtMethod method : methods) {
			if (REFLECT.getMethodBytecodeSignature(method).equals(signature)) {
				return method;
			}
		}
		return null;
	}

	/** 
	 * Find methods with given name in class and in superclasses and interfaces.
	 * Note that the list includes all matching methods, e.g. including methods
	 * which are overloaded.
	 *  
	 * @param clazz     clazz
	 * @param methodName name of method
	 * @return          found methods
	 */
	public static List<CtBehavior> getAnyMethods(CtClass clazz, String methodName) {
		CheckTools.checkNonNull(methodName, "methodName");
		IList<CtBehavior> methods = REFLECT.getAllMethods(clazz);
		return methods.filter(m -> m.getName().equals(methodName)); 
	}

	/**
	 * Return all methods of class and its superclasses and interfaces.
	 * @param clazz     clazz
	 * @return          found methods
	 */
	public static List<CtBehavior> getAnyMethods(CtClass clazz) {
		return REFLECT.getAllMethods(clazz);
	}

	/**
	 * Return method based on method fully qualified name.
	 * 
	 * @param fullMethodName method determined by fully qualified name
	 * @return located method or null if it was not found
	 */
	public static CtMethod getMethod(String fullMethodName) {
		String className = ClassTools.getParentNameByDot(fullMethodName);
		String methodName = ClassTools.getLocalNameByDot(fullMethodName);

		return getMethod(className, methodName);
	}

	/**
	 * Return method based on method fully qualified name. 
	 * 
	 * @param className   class fully qualified name
	 * @param methodName  method name, optionally followed by its bytecode signature (see getMethodByName)
	 * @return located method or null if it was not found
	 */
	public static CtMethod getMethod(String className, String methodName) {
		CtClass clazz = getClass(className);
		if (clazz == null)
			return null;
		else {
			return getMethodByName(clazz, methodName);
		}
	}

	/**
	 * Return method by method name.
	 * 
	 * @param fullMethodName        method determined by fully qualified class name and
	 *                              simple method name, e.g. package.Class.method
	 * @return located method or null if it was not found
	 */
	public static CtMethod getMethodByName(String fullMethodName) {
		String className = ClassTools.getParentNameByDot(fullMethodName);
		String methodName = ClassTools.getLocalNameByDot(fullMethodName);

		CtClass cc = getClass(className);
		if (cc == null)
			return null;
		else
			return getMethodByName(cc, methodName);
	}

	/**
	 * Return method in class by method name.
	 * 
	 * @param clazz      class to search
	 * @param methodName method name
	 * @return located method or null it was not found
	 */
	public static CtMethod getMethodByName(CtClass clazz, String methodName) {
		String signature = null;

		// Check whether methodName contains signature
		int pos = methodName.indexOf('(');
		// A name such as "m(I)V" is split into the name "m" and the bytecode signature "(I)V",
		// which must then match exactly.
		if (pos != -1) {
			signature = methodName.substring(pos);
			methodName = methodName.substring(0, pos);
		}

		// Filter methods by name
		List<CtMethod> found = getMethods(clazz, methodName);
		if (found.size() == 0)
			return null;

		// If there is only a single method, return it
		if (signature == null) {
			// Without a signature, the name must be unique in the class. Overloads cause
			// IllegalArgumentException, while no match or a wrong signature gives null.
			if (found.size() == 1) {
				return found.get(0);
			} else {
				throw new IllegalArgumentException(
						String.format("Multiple methods with name %s exist in class %s", methodName, clazz.getName()));
			}
		} else {
			// check whether signature matches
			for (CtMethod method : found) {
				if (REFLECT.getMethodBytecodeSignature(method).equals(signature))
					return method;
			}
			return null;
		}
	}

	/**
	 * Return method for given method name and parameter types.
	 * 
	 * @param clazz      class
	 * @param methodName method name
	 * @param paramTypes parameter types
	 * @return located method or null it was not found
	 */
	public static CtMethod getMethod(CtClass clazz, String methodName, CtClass... paramTypes) {
		try {
			return clazz.getDeclaredMethod(methodName, paramTypes);
		} catch (NotFoundException e) {
			return null;
		}
	}

	/**
	 * Add a method defined as a String to a given class.
	 * 
	 * @param clazz     target class
	 * @param methodSrc definition of method
	 * @return newly created method
	 */
	public static CtMethod addMethod(CtClass clazz, String methodSrc) {
		try {
			CtMethod m = CtNewMethod.make(methodSrc, clazz);
			clazz.addMethod(m);
			return m;
		} catch (CannotCompileException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Add a field defined as a String to a given class.
	 * 
	 * @param clazz    target class
	 * @param fieldSrc definition of field
	 * @return newly created field
	 */
	public static CtField addField(CtClass clazz, String fieldSrc) {
		try {
			CtField cf = CtField.make(fieldSrc, clazz);
			clazz.addField(cf);
			return cf;
		} catch (CannotCompileException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Add a field to a given class.
	 * 
	 * @param clazz target class
	 * @param name  field name
	 * @param type  field type
	 * @return newly created field
	 */
	public static CtField addField(CtClass clazz, String name, CtClass type) {
		try {
			CtField cf = new CtField(type, name, clazz);
			clazz.addField(cf);
			return cf;
		} catch (CannotCompileException e) {
			throw new RuntimeException(e);
		}
	}

	// -------------------------------------------------------------------------------------------------

	public static void loadClasses(boolean all) {
		classPool.loadClasses(all);
	}

	/**
	 * Javassist freezes a CtClass after toClass(), toBytecode() or writeFile(), so a class that
	 * was only written out also counts as loaded here.
	 */
	public static boolean isClassLoaded(CtClass clazz) {
		// Cf. javassist.Loader.isLoaded
		return clazz.isFrozen();
	}

	/** Return loaded class or null if the class is unknown or not loaded yet. */
	public static Class<?> getLoadedClass(String name) {
		try {
			// Cf. javassist.Loader.isLoaded
			CtClass cc = getClass(name);
			if ((cc == null) || (!isClassLoaded(cc)))
				return null;
			else
				return Class.forName(name);
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

	public static Class<?> loadClass(CtClass clazz) {
		try {
			return clazz.toClass();
		} catch (CannotCompileException e) {
			throw new RuntimeException(e);
		}
	}

	public static Class<?> loadClass(CtClass clazz, Class<?> neighbor) {
		try {
			return clazz.toClass(neighbor);
		} catch (CannotCompileException e) {
			throw new RuntimeException(e);
		}
	}

	public static Class<?> loadClass(CtClass clazz, ClassLoader classLoader) {
		try {
			return clazz.toClass(classLoader, null);
		} catch (CannotCompileException e) {
			throw new RuntimeException(e);
		}
	}

	// -------------------------------------------------------------------------------------------------

	/** ClassPool override. */
	static class JavassistClassPool extends ClassPool {
		Set<String> unknownClasses = new HashSet<String>();

		static {
			// This keeps the class files of unmodified classes in memory, so getClassFile2() and
			// getMethodInfo2() can still read them later. The flag is static on ClassPool and
			// affects every pool in the JVM, and it is set when this class is first initialized.
			ClassPool.releaseUnmodifiedClassFile = false;
		}

		Set<CtClass> getClasses() {
			// This is a snapshot copy, so later pool lookups do not change the returned set.
			Collection<CtClass> vals = classes.values();
			return new HashSet<CtClass>(vals);
		}

		/**
		 * Returns the URL of a class file. Names of classes which cannot be found are remembered.
		 * 
		 * @return null if the class file cannot be found.
		 */
		@Override
		public URL find(String classname) {
			// This is a negative cache. A name that failed once is never searched again, even if
			// appendJarFile or appendPathList later adds a path that contains it.
			if (unknownClasses.contains(classname))
				return null;
			URL u = super.find(classname);
			if (u == null)
				unknownClasses.add(classname);
			return u;
		}

		/** More efficient method returning null if class is not found. */
		@Override
		public CtClass getOrNull(String classname) {
			try {
				// With the cache enabled, get0 yields null for unknown names instead of the
				// NotFoundException that get() throws.
				return super.get0(classname, true);
			} catch (NotFoundException e) {
				throw new AssertionError();
			}
		}

		void loadClasses(boolean all) {
			for (Object obj : classes.values()) {
				CtClass cc = (CtClass) obj;
				// Primitives and arrays have no class file of their own. A user class loader may
				// not define classes in java.* packages, so those are skipped. Passing false loads
				// only classes that are marked modified.
				if ((all || cc.isModified()) && !cc.isPrimitive() && !cc.isArray() && !cc.getName().startsWith("java.")) {
					try {
						// Any failure is logged as "already loaded" and the loop continues. The
						// class file is dumped only when toClass() succeeds.
						cc.toClass();
						dumpClassFile(cc);
						LOG.debug("Loading class {}", cc.getName());
					} catch (Exception e) {
						// Already loaded
						LOG.debug("Class {} is already loaded", cc.getName());
					}
				}
			}
		}

		void dumpClassFile(CtClass cc) {
			// Files are written below DUMP_CLASS_DIRECTORY, which is relative to the working
			// directory, and only for classes loaded through loadClasses.
			if (!DUMP_CLASS_FILES) {
				return;
			}

			try {
				cc.writeFile(DUMP_CLASS_DIRECTORY);
			} catch (Exception e) {
				throw new WrapperException(e);
			}
		}
	}

	/** ClassLoader override. */
	public static class JavassistClassLoader extends Loader {
		public JavassistClassLoader(ClassPool cp) {
			super(cp);
		}

		/**
		 * Makes sure that class is loaded by base class loader (parent).
		 */
		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassFormatError, ClassNotFoundException {
			// Every request goes to the parent loader, so this loader never defines classes from
			// the pool itself. Pool changes become visible only through toClass().
			return delegateToParent(name);
		}
	}

	static {
		// This block must stay below every static field initializer. Static initializers run in
		// textual order, so moving it above the classLoader field would let that initializer
		// overwrite the loader that init() builds.
		init();
	}
}
