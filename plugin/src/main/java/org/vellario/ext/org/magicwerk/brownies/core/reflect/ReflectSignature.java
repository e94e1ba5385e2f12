package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Conversion between signatures in bytecode format and Java format.<br>
 * Bytecode signatures are the descriptors and generic signatures of class files, e.g. "Ljava/lang/String;",
 * "[I", "(ILjava/lang/String;)V" or "Ljava/util/List<Ljava/lang/String;>;".
 * Java signatures use class names as in source with nested classes separated by '$', e.g. "java.lang.String",
 * "int[]", "java.util.Map$Entry", and method signatures list the parameter types, e.g. "(int,java.lang.String)".
 */
public class ReflectSignature {

	static final Map<Character, String> PRIMITIVES = Map.of('B', "byte", 'C', "char", 'D', "double", 'F', "float", 'I', "int",
			'J', "long", 'S', "short", 'Z', "boolean", 'V', "void");

	/**
	 * Marker for generic information of classes, methods and fields.
	 */
	public interface IGeneric {
	}

	/**
	 * One class of a type with its type arguments, e.g. "Map<K,V>" in "Map<K,V>.Entry".
	 * It can also be a primitive type or a type variable.
	 */
	public static class GenericSingleType {
		String name;
		boolean typeVariable;
		IList<GenericType> genericTypes = GapList.create();

		public GenericSingleType(String name) {
			this.name = name;
		}

		/**
		 * @return type arguments
		 */
		public IList<GenericType> getGenericTypes() {
			return genericTypes;
		}

		@Override
		public String toString() {
			return genericTypes.isEmpty() ? name : name + "<" + String.join(",", genericTypes.map(GenericType::toString)) + ">";
		}
	}

	/**
	 * Type, made of the class and its enclosing classes (each with its type arguments) and array dimensions.
	 * As type argument it may be a wildcard.
	 */
	public static class GenericType implements IGeneric {
		IList<GenericSingleType> nestedTypes = GapList.create();
		int arrayDims;
		/** Wildcard of a type argument: 0 for none, '*' for "?", '+' for "? extends", '-' for "? super" */
		char wildcard;

		public GenericType() {
		}

		/**
		 * @return the class and its enclosing classes, starting with the top level class
		 */
		public IList<GenericSingleType> getNestedTypes() {
			return nestedTypes;
		}

		/**
		 * @return top level class of the type
		 */
		public GenericSingleType getTopLevelType() {
			return nestedTypes.getFirst();
		}

		/**
		 * @return class name without type arguments, e.g. "java.util.Map$Entry" or "int[]" (the name of a type
		 *         variable for a type variable, "java.lang.Object" for "?")
		 */
		public String getClassName() {
			if (wildcard == '*') {
				return "java.lang.Object";
			}
			StringBuilder buf = new StringBuilder();
			for (GenericSingleType gst : nestedTypes) {
				if (buf.length() > 0) {
					buf.append('$');
				}
				buf.append(gst.name);
			}
			for (int i = 0; i < arrayDims; i++) {
				buf.append("[]");
			}
			return buf.toString();
		}

		/**
		 * @return class name without type arguments, see {@link #getClassName}
		 */
		public String getClassInfo() {
			return getClassName();
		}

		/**
		 * @return class name without type arguments, see {@link #getClassName}
		 */
		public String getClassBaseName() {
			return getClassName();
		}

		/**
		 * @return names of all classes referenced by the type and its type arguments, without type variables
		 */
		public Collection<String> getRefClasses() {
			Set<String> classes = new LinkedHashSet<>();
			addRefClasses(classes);
			return classes;
		}

		void addRefClasses(Set<String> classes) {
			if (wildcard == '*') {
				return;
			}
			if (!getTopLevelType().typeVariable) {
				classes.add(getClassName());
			}
			for (GenericSingleType gst : nestedTypes) {
				for (GenericType gt : gst.genericTypes) {
					gt.addRefClasses(classes);
				}
			}
		}

		@Override
		public boolean equals(Object obj) {
			return (obj instanceof GenericType) && obj.toString().equals(toString());
		}

		@Override
		public int hashCode() {
			return toString().hashCode();
		}

		/**
		 * @return type in Java format with type arguments, e.g. "java.util.List<? extends java.lang.Number>"
		 */
		@Override
		public String toString() {
			if (wildcard == '*') {
				return "?";
			}
			StringBuilder buf = new StringBuilder();
			if (wildcard == '+') {
				buf.append("? extends ");
			} else if (wildcard == '-') {
				buf.append("? super ");
			}
			buf.append(String.join(".", nestedTypes.map(GenericSingleType::toString)));
			for (int i = 0; i < arrayDims; i++) {
				buf.append("[]");
			}
			return buf.toString();
		}
	}

	/**
	 * Type parameter of a generic class or method with its bounds, e.g. "T extends Number".
	 */
	public static class GenericParameterType {
		String name;
		IList<GenericType> bounds = GapList.create();
	}

	/**
	 * Generic information of a class: its type parameters and the inherited types (superclass followed by the
	 * interfaces).
	 */
	public static class GenericClassType implements IGeneric {
		IList<GenericParameterType> genericTypes = GapList.create();
		IList<GenericType> inheritTypes = GapList.create();

		public IList<GenericParameterType> getGenericTypes() {
			return genericTypes;
		}

		public IList<GenericType> getInheritTypes() {
			return inheritTypes;
		}
	}

	/**
	 * Generic information of a method: its type parameters, parameter types, return type and exception types.
	 */
	public static class GenericMethodType implements IGeneric {
		IList<GenericParameterType> genericTypes = GapList.create();
		IList<GenericType> parameterTypes = GapList.create();
		GenericType returnType;
		IList<GenericType> exceptionTypes = GapList.create();
		@SuppressWarnings("rawtypes")
		IList<ReflectAnnotations.IAnnotationSet> parameterAnnotations;

		public IList<GenericType> getParameterTypes() {
			return parameterTypes;
		}

		public GenericType getReturnType() {
			return returnType;
		}

		public IList<GenericType> getExceptionTypes() {
			return exceptionTypes;
		}

		public void setExceptionTypes(IList<GenericType> exceptionTypes) {
			this.exceptionTypes = exceptionTypes;
		}

		/**
		 * Set annotations of the parameters (index 0 for the first parameter).
		 */
		@SuppressWarnings("rawtypes")
		public void setParameterAnnotations(IList<ReflectAnnotations.IAnnotationSet> parameterAnnotations) {
			this.parameterAnnotations = parameterAnnotations;
		}

		/**
		 * @return names of all classes referenced by parameter, return and exception types
		 */
		public Collection<String> getRefClasses() {
			Set<String> classes = new LinkedHashSet<>();
			for (GenericType gt : parameterTypes) {
				gt.addRefClasses(classes);
			}
			returnType.addRefClasses(classes);
			for (GenericType gt : exceptionTypes) {
				gt.addRefClasses(classes);
			}
			return classes;
		}
	}

	// Parsing of bytecode signatures

	/**
	 * Parser for one signature, the position is advanced while reading.
	 */
	static class Parser {
		final String sig;
		int pos;

		Parser(String sig) {
			this.sig = sig;
		}

		char peek() {
			if (pos >= sig.length()) {
				throw new IllegalArgumentException("Invalid signature: " + sig);
			}
			return sig.charAt(pos);
		}

		char next() {
			char c = peek();
			pos++;
			return c;
		}

		boolean nextIf(char c) {
			if (pos < sig.length() && sig.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		boolean atEnd() {
			return pos >= sig.length();
		}

		GenericType readType() {
			GenericType gt = new GenericType();
			while (nextIf('[')) {
				gt.arrayDims++;
			}
			char c = next();
			if (c == 'L') {
				readClassType(gt);
			} else if (c == 'T') {
				int end = sig.indexOf(';', pos);
				GenericSingleType gst = new GenericSingleType(sig.substring(pos, end));
				gst.typeVariable = true;
				gt.nestedTypes.add(gst);
				pos = end + 1;
			} else {
				String name = PRIMITIVES.get(c);
				if (name == null) {
					throw new IllegalArgumentException("Invalid signature: " + sig);
				}
				gt.nestedTypes.add(new GenericSingleType(name));
			}
			return gt;
		}

		void readClassType(GenericType gt) {
			boolean nested = false;
			while (true) {
				int start = pos;
				char c;
				while ((c = peek()) != ';' && c != '<' && !(nested && c == '.')) {
					pos++;
				}
				String name = sig.substring(start, pos).replace('/', '.');
				GenericSingleType gst = new GenericSingleType(name);
				gt.nestedTypes.add(gst);
				if (nextIf('<')) {
					while (!nextIf('>')) {
						gst.genericTypes.add(readTypeArgument());
					}
					nested = true;
				}
				if (nextIf(';')) {
					return;
				}
				next(); // '.' before nested class
				nested = true;
			}
		}

		GenericType readTypeArgument() {
			if (nextIf('*')) {
				GenericType gt = new GenericType();
				gt.wildcard = '*';
				return gt;
			}
			char wildcard = 0;
			if (peek() == '+' || peek() == '-') {
				wildcard = next();
			}
			GenericType gt = readType();
			gt.wildcard = wildcard;
			return gt;
		}

		IList<GenericParameterType> readTypeParameters() {
			IList<GenericParameterType> gpts = GapList.create();
			if (nextIf('<')) {
				while (!nextIf('>')) {
					GenericParameterType gpt = new GenericParameterType();
					int end = sig.indexOf(':', pos);
					gpt.name = sig.substring(pos, end);
					pos = end;
					while (nextIf(':')) {
						// The class bound may be empty, e.g. "T::Ljava/lang/Comparable;"
						if (peek() != ':') {
							gpt.bounds.add(readType());
						}
					}
					gpts.add(gpt);
				}
			}
			return gpts;
		}

		GenericMethodType readMethodType() {
			GenericMethodType gmt = new GenericMethodType();
			gmt.genericTypes = readTypeParameters();
			if (next() != '(') {
				throw new IllegalArgumentException("Invalid method signature: " + sig);
			}
			while (!nextIf(')')) {
				gmt.parameterTypes.add(readType());
			}
			gmt.returnType = readType();
			while (nextIf('^')) {
				gmt.exceptionTypes.add(readType());
			}
			return gmt;
		}
	}

	/**
	 * Parse type signature, e.g. "Ljava/util/List<Ljava/lang/String;>;".
	 */
	public static GenericType getGenericTypeFromBytecodeSignature(String sig) {
		return new Parser(sig).readType();
	}

	/**
	 * Parse method signature, e.g. "&lt;T:Ljava/lang/Object;&gt;(TT;I)V^Ljava/io/IOException;".
	 */
	public static GenericMethodType getGenericMethodTypeFromBytecodeSignature(String sig) {
		return new Parser(sig).readMethodType();
	}

	/**
	 * Parse class signature, made of the type parameters, the superclass and the interfaces.
	 *
	 * @param sig signature of class without type information, e.g. "Ljava/lang/Object;Ljava/io/Serializable;"
	 * @param genSig generic signature of class, used if not null
	 */
	public static GenericClassType getGenericClassTypeFromBytecodeSignature(String sig, String genSig) {
		Parser p = new Parser((genSig != null) ? genSig : sig);
		GenericClassType gct = new GenericClassType();
		gct.genericTypes = p.readTypeParameters();
		while (!p.atEnd()) {
			gct.inheritTypes.add(p.readType());
		}
		return gct;
	}

	/**
	 * Return method type with the class names of return and parameter types.
	 */
	public static IReflection.SimpleMethodType getSimpleMethodTypeFromBytecodeSignature(String sig) {
		GenericMethodType gmt = getGenericMethodTypeFromBytecodeSignature(sig);
		IReflection.SimpleMethodType smt = new IReflection.SimpleMethodType(new IReflection.SimpleClassType(gmt.returnType.getClassName()));
		for (GenericType gt : gmt.parameterTypes) {
			smt.getParameterTypes().add(new IReflection.SimpleClassType(gt.getClassName()));
		}
		return smt;
	}

	/**
	 * Return class names of return type (at index 0) and parameter types of a method signature.
	 */
	public static IList<String> getClassNamesFromMethodBytecodeSignature(String sig) {
		GenericMethodType gmt = getGenericMethodTypeFromBytecodeSignature(sig);
		IList<String> names = GapList.create(gmt.returnType.getClassName());
		names.addAll(gmt.parameterTypes.map(GenericType::getClassName));
		return names;
	}

	/**
	 * Return number of parameters of a method signature.
	 */
	public static int getBytecodeSignatureNumParameters(String sig) {
		return getGenericMethodTypeFromBytecodeSignature(sig).parameterTypes.size();
	}

	/**
	 * Return number of local variable slots used by a value of given type: 2 for long and double, else 1.
	 */
	public static int getNumSlots(String sig) {
		return (sig.equals("J") || sig.equals("D")) ? 2 : 1;
	}

	/**
	 * Convert class name as stored in the constant pool to a Java class name, e.g. "java.lang.Object[]" for
	 * "[Ljava.lang.Object;".
	 */
	public static String getClassNameFromClassInfo(String classInfo) {
		if (classInfo.startsWith("[")) {
			return getGenericTypeFromBytecodeSignature(classInfo).getClassName();
		}
		return classInfo.replace('/', '.');
	}

	/**
	 * Convert bytecode signature of a type or method to the Java signature, e.g. "int[]" for "[I" and
	 * "(int,java.lang.String)" for "(ILjava/lang/String;)V". Type arguments are left out.
	 */
	public static String getJavaSignatureFromBytecodeSignature(String sig) {
		if (sig.startsWith("(") || sig.startsWith("<")) {
			GenericMethodType gmt = getGenericMethodTypeFromBytecodeSignature(sig);
			return getJavaMethodSignature(gmt.parameterTypes, GenericType::getClassName);
		}
		return getGenericTypeFromBytecodeSignature(sig).getClassName();
	}

	/**
	 * Convert Java signature of a type to the bytecode signature, e.g. "[I" for "int[]".
	 */
	public static String getBytecodeSignatureFromJavaSignature(String javaSig) {
		StringBuilder buf = new StringBuilder();
		String name = javaSig;
		while (name.endsWith("[]")) {
			buf.append('[');
			name = name.substring(0, name.length() - 2);
		}
		for (Map.Entry<Character, String> e : PRIMITIVES.entrySet()) {
			if (e.getValue().equals(name)) {
				return buf.append(e.getKey()).toString();
			}
		}
		return buf.append('L').append(name.replace('.', '/')).append(';').toString();
	}

	/**
	 * Return Java signature of a type, see {@link GenericType#getClassName}.
	 */
	public static String getJavaSignature(GenericType gt) {
		return gt.getClassName();
	}

	/**
	 * Return Java method signature listing the given parameter types, e.g. "(int,java.lang.String)".
	 */
	public static <T> String getJavaMethodSignature(Iterable<T> parameterTypes, Function<T, String> mapper) {
		StringBuilder buf = new StringBuilder("(");
		for (T type : parameterTypes) {
			if (buf.length() > 1) {
				buf.append(',');
			}
			buf.append(mapper.apply(type));
		}
		return buf.append(')').toString();
	}

	/**
	 * Return component type of an array type in Java format, e.g. "int[]" for "int[][]", null if it is no array
	 * type.
	 */
	public static String getJavaSignatureArrayComponentType(String javaSig) {
		return javaSig.endsWith("[]") ? javaSig.substring(0, javaSig.length() - 2) : null;
	}
}
