package org.vellario.ext.org.magicwerk.brownies.javassist.sources;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import com.github.javaparser.HasParentNode;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.AnnotationMemberDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.CharLiteralExpr;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.DoubleLiteralExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.LongLiteralExpr;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Array;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations.AnnotationParameterCt;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations.AnnotationSetCt;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations.AnnotationValCt;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistImpl.ReferencedCtClass;

/**
 * Helpers for the JavaParser AST.<br>
 * Class names are returned as used in bytecode, i.e. nested classes are separated by '$', e.g. "a.b.Foo$Bar".
 */
public class JavaParserTools {

	/**
	 * How names of annotations are returned.
	 */
	public enum ResolveMode {
		/** Names are returned as written in source, e.g. "SuppressWarnings" */
		DONT_RESOLVE
	}

	// Packages

	/**
	 * @return package declaration of compilation unit, null for the default package
	 */
	public static PackageDeclaration getPackageDeclaration(CompilationUnit cu) {
		return cu.getPackageDeclaration().orElse(null);
	}

	/**
	 * @return package name of compilation unit, "" for the default package
	 */
	public static String getPackageName(CompilationUnit cu) {
		PackageDeclaration pd = getPackageDeclaration(cu);
		return (pd != null) ? pd.getNameAsString() : "";
	}

	// Types

	/**
	 * Return all types declared in the compilation unit (including nested, local and anonymous classes) with their
	 * class names. Types are given by their {@link TypeDeclaration} or, for anonymous classes, by their
	 * {@link ObjectCreationExpr}; the map compares them by identity, as equal nodes may declare different types.
	 * Anonymous classes are numbered per enclosing class (e.g. "a.Foo$1"), local classes get the number before
	 * their name (e.g. "a.Foo$1Local"), as done by the compiler.
	 */
	public static Map<Node, String> getAllTypesMap(CompilationUnit cu) {
		Map<Node, String> types = new IdentityHashMap<>();
		addTypes(cu, getPackageName(cu), types, new HashSet<>());
		return types;
	}

	static void addTypes(Node node, String encl, Map<Node, String> types, Set<String> names) {
		for (Node child : node.getChildNodes()) {
			if (child instanceof TypeDeclaration) {
				TypeDeclaration<?> td = (TypeDeclaration<?>) child;
				String name;
				if (node instanceof CompilationUnit) {
					name = ClassTools.getFullNameByDot(encl, td.getNameAsString());
				} else if (node instanceof TypeDeclaration) {
					name = encl + "$" + td.getNameAsString();
				} else {
					name = getLocalName(encl, td.getNameAsString(), names);
				}
				names.add(name);
				types.put(td, name);
				addTypes(td, name, types, names);
			} else if (child instanceof ObjectCreationExpr && ((ObjectCreationExpr) child).getAnonymousClassBody().isPresent()) {
				ObjectCreationExpr oce = (ObjectCreationExpr) child;
				for (Expression arg : oce.getArguments()) {
					addTypes(arg, encl, types, names);
				}
				String name = getLocalName(encl, "", names);
				names.add(name);
				types.put(oce, name);
				for (BodyDeclaration<?> bd : oce.getAnonymousClassBody().get()) {
					addTypes(bd, name, types, names);
				}
			} else {
				addTypes(child, encl, types, names);
			}
		}
	}

	static String getLocalName(String encl, String name, Set<String> names) {
		for (int i = 1;; i++) {
			String n = encl + "$" + i + name;
			if (!names.contains(n)) {
				return n;
			}
		}
	}

	/**
	 * @return class name of type, e.g. "a.b.Foo$Bar" (a local class is named after its enclosing class)
	 */
	public static String getQualifiedName(TypeDeclaration<?> td) {
		Node parent = td.getParentNode().orElse(null);
		if (parent instanceof CompilationUnit) {
			return ClassTools.getFullNameByDot(getPackageName((CompilationUnit) parent), td.getNameAsString());
		}
		TypeDeclaration<?> encl = getParentNode(parent, TypeDeclaration.class);
		return getQualifiedName(encl) + "$" + td.getNameAsString();
	}

	static String getQualifiedTypeName(Node member) {
		TypeDeclaration<?> td = getParentNode(member, TypeDeclaration.class);
		return (td != null) ? getQualifiedName(td) : "";
	}

	/**
	 * @return name of field with its class, e.g. "a.Foo.name"
	 */
	public static String getQualifiedName(VariableDeclarator field) {
		return getQualifiedTypeName(field) + "." + field.getNameAsString();
	}

	/**
	 * @return name of method or constructor with its class and parameters, e.g. "a.Foo.put(String,int)"
	 */
	public static String getQualifiedName(CallableDeclaration<?> method) {
		IList<String> types = GapList.create();
		method.getParameters().forEach(p -> types.add(p.getTypeAsString() + (p.isVarArgs() ? "..." : "")));
		return getQualifiedTypeName(method) + "." + method.getNameAsString() + "(" + String.join(",", types) + ")";
	}

	/**
	 * @return name of annotation member with its class, e.g. "a.Anno.value()"
	 */
	public static String getQualifiedName(AnnotationMemberDeclaration method) {
		return getQualifiedTypeName(method) + "." + method.getNameAsString() + "()";
	}

	/**
	 * @return name of method, the simple class name for constructors
	 */
	public static String getMethodName(CallableDeclaration<?> method) {
		return method.getNameAsString();
	}

	// Members

	/**
	 * @return variables of the fields declared directly in the type
	 */
	public static IList<VariableDeclarator> getFields(TypeDeclaration<?> type) {
		return getFields(type.getMembers());
	}

	/**
	 * @return variables of the fields declared directly in the anonymous class
	 */
	public static IList<VariableDeclarator> getFields(ObjectCreationExpr type) {
		return getFields(type.getAnonymousClassBody().orElse(null));
	}

	static IList<VariableDeclarator> getFields(Iterable<BodyDeclaration<?>> members) {
		IList<VariableDeclarator> fields = GapList.create();
		if (members != null) {
			for (BodyDeclaration<?> bd : members) {
				if (bd instanceof FieldDeclaration) {
					fields.addAll(((FieldDeclaration) bd).getVariables());
				}
			}
		}
		return fields;
	}

	/**
	 * @return methods and constructors declared directly in the type
	 */
	public static IList<CallableDeclaration<?>> getMethods(TypeDeclaration<?> type) {
		return getMethods(type.getMembers());
	}

	/**
	 * @return methods declared directly in the anonymous class
	 */
	public static IList<CallableDeclaration<?>> getMethods(ObjectCreationExpr type) {
		return getMethods(type.getAnonymousClassBody().orElse(null));
	}

	static IList<CallableDeclaration<?>> getMethods(Iterable<BodyDeclaration<?>> members) {
		IList<CallableDeclaration<?>> methods = GapList.create();
		if (members != null) {
			for (BodyDeclaration<?> bd : members) {
				if (bd instanceof CallableDeclaration) {
					methods.add((CallableDeclaration<?>) bd);
				}
			}
		}
		return methods;
	}

	/**
	 * @return members of the annotation type
	 */
	public static IList<AnnotationMemberDeclaration> getAnnotationMethods(AnnotationDeclaration type) {
		IList<AnnotationMemberDeclaration> methods = GapList.create();
		for (BodyDeclaration<?> bd : type.getMembers()) {
			if (bd instanceof AnnotationMemberDeclaration) {
				methods.add((AnnotationMemberDeclaration) bd);
			}
		}
		return methods;
	}

	/**
	 * @return declaration holding the variable, e.g. "int a, b;" for "b"
	 */
	public static FieldDeclaration getFieldDeclaration(VariableDeclarator field) {
		return getParentNode(field, FieldDeclaration.class);
	}

	/**
	 * @return declaration holding the variable if it declares only this variable, else null
	 */
	public static FieldDeclaration getSingleFieldDeclaration(VariableDeclarator field) {
		FieldDeclaration fd = getFieldDeclaration(field);
		return (fd != null && fd.getVariables().size() == 1) ? fd : null;
	}

	/**
	 * @return the node itself or its nearest ancestor of given type, null if there is none
	 */
	public static <T> T getParentNode(HasParentNode<?> node, Class<T> type) {
		Object n = node;
		while (n != null) {
			if (type.isInstance(n)) {
				return type.cast(n);
			}
			n = ((HasParentNode<?>) n).getParentNode().orElse(null);
		}
		return null;
	}

	// Annotations

	/**
	 * Return true if the element is annotated with the annotation, given by its qualified name. The annotation may
	 * be written with its qualified or simple name.
	 */
	public static boolean isElementAnnotated(BodyDeclaration<?> bd, String annotation) {
		String local = ClassTools.getLocalNameByDot(annotation);
		for (AnnotationExpr ae : bd.getAnnotations()) {
			String name = ae.getNameAsString();
			if (name.equals(annotation) || name.equals(local)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return annotations of package declaration (may be null)
	 */
	public static AnnotationSetCt getPackageAnnotations(PackageDeclaration pd, ResolveMode mode) {
		return getAnnotations(pd, mode);
	}

	/**
	 * Return annotations of a node (may be null) as written in source. Parameter values are converted like the
	 * ones read from bytecode: literals to their values, arrays to {@link Array}, nested annotations to
	 * {@link AnnotationValCt}, class literals and other expressions to their source text. The types of the
	 * parameters are not known. A field's variable, its source definition, has the annotations of its declaration.
	 */
	public static AnnotationSetCt getAnnotations(Node node, ResolveMode mode) {
		AnnotationSetCt set = new AnnotationSetCt();
		if (node instanceof VariableDeclarator) {
			node = node.getParentNode().orElse(null);
		}
		if (node instanceof NodeWithAnnotations) {
			for (AnnotationExpr ae : ((NodeWithAnnotations<?>) node).getAnnotations()) {
				set.getAnnotationsTyped().add(getAnnotationValue(ae));
			}
		}
		return set;
	}

	static AnnotationValCt getAnnotationValue(AnnotationExpr ae) {
		AnnotationValCt val = new AnnotationValCt(new ReferencedCtClass(ae.getNameAsString()));
		if (ae instanceof SingleMemberAnnotationExpr) {
			Expression value = ((SingleMemberAnnotationExpr) ae).getMemberValue();
			val.getParametersTyped().add(new AnnotationParameterCt("value", null, getValue(value)));
		} else if (ae instanceof NormalAnnotationExpr) {
			for (MemberValuePair mvp : ((NormalAnnotationExpr) ae).getPairs()) {
				val.getParametersTyped().add(new AnnotationParameterCt(mvp.getNameAsString(), null, getValue(mvp.getValue())));
			}
		}
		return val;
	}

	static Object getValue(Expression expr) {
		if (expr instanceof StringLiteralExpr) {
			return ((StringLiteralExpr) expr).asString();
		} else if (expr instanceof IntegerLiteralExpr) {
			return ((IntegerLiteralExpr) expr).asNumber();
		} else if (expr instanceof LongLiteralExpr) {
			return ((LongLiteralExpr) expr).asNumber();
		} else if (expr instanceof DoubleLiteralExpr) {
			return ((DoubleLiteralExpr) expr).asDouble();
		} else if (expr instanceof BooleanLiteralExpr) {
			return ((BooleanLiteralExpr) expr).getValue();
		} else if (expr instanceof CharLiteralExpr) {
			return ((CharLiteralExpr) expr).asChar();
		} else if (expr instanceof AnnotationExpr) {
			return getAnnotationValue((AnnotationExpr) expr);
		} else if (expr instanceof ArrayInitializerExpr) {
			IList<Expression> values = GapList.create(((ArrayInitializerExpr) expr).getValues());
			Array<Object> array = new Array<>(values.size());
			for (int i = 0; i < values.size(); i++) {
				array.set(i, getValue(values.get(i)));
			}
			return array;
		} else if (expr instanceof ClassExpr) {
			return ((ClassExpr) expr).getTypeAsString();
		} else {
			return expr.toString();
		}
	}
}
