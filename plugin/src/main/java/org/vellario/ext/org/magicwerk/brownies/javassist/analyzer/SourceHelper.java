package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.AnnotationMemberDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.nodeTypes.NodeWithTypeParameters;
import com.github.javaparser.ast.type.Type;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;

/**
 * Find the elements of the application model matching source declarations.
 */
public class SourceHelper {

	public static PackageDef getPackageDef(ApplicationDef app, String pkgName) {
		return app.getPackageDef(pkgName);
	}

	/**
	 * Return class for a type name of the source. Nested types may be named with dots
	 * ("a.B.C" for class "a.B$C"), so dots are replaced by '$' from the right until a class is found.
	 *
	 * @param app application
	 * @param typeName type name
	 * @return class, null if not found
	 */
	public static ClassDef getClassDef(ApplicationDef app, String typeName) {
		String name = typeName;
		while (true) {
			ClassDef cd = app.getClassDef(name);
			int pos = name.lastIndexOf('.');
			if (cd != null || pos == -1) {
				return cd;
			}
			name = name.substring(0, pos) + "$" + name.substring(pos + 1);
		}
	}

	public static FieldDef getFieldDef(ClassDef cd, VariableDeclarator vd) {
		return cd.getField(vd.getNameAsString());
	}

	public static MethodDef getMethodDef(ClassDef cd, AnnotationMemberDeclaration amd) {
		return cd.getMethod(amd.getNameAsString(), "()");
	}

	/**
	 * Check whether the parameters of a source declaration match the parameters of a method.
	 * Types are compared by simple name without type arguments; a type variable matches any type.
	 * Parameters added by the compiler in front (outer instance, enum name and ordinal) are skipped.
	 *
	 * @param cd source declaration of method or constructor
	 * @param md method
	 * @return true if the parameters match
	 */
	public static boolean matchParameters(CallableDeclaration<?> cd, MethodDef md) {
		IList<ParameterDef> pds = md.getParams();
		int num = cd.getParameters().size();
		if (pds == null || pds.size() < num || (pds.size() > num && !md.isConstructor())) {
			return false;
		}
		int offset = pds.size() - num;
		for (int i = 0; i < num; i++) {
			Parameter p = cd.getParameter(i);
			String type = getTypeName(p.getType()) + (p.isVarArgs() ? "[]" : "");
			String paramType = ClassTools.getLocalNameByDotOrDollar(pds.get(offset + i).getParamType().getName());
			if (!type.equals(paramType) && !isTypeParameter(cd, p.getType())) {
				return false;
			}
		}
		return true;
	}

	static String getTypeName(Type type) {
		String name = type.asString().replaceAll("<.*>", "").replace(" ", "");
		return ClassTools.getLocalNameByDotOrDollar(name);
	}

	static boolean isTypeParameter(Node node, Type type) {
		String name = type.getElementType().asString();
		for (Node n = node; n != null; n = n.getParentNode().orElse(null)) {
			if (n instanceof NodeWithTypeParameters
					&& ((NodeWithTypeParameters<?>) n).getTypeParameters().stream().anyMatch(tp -> tp.getNameAsString().equals(name))) {
				return true;
			}
		}
		return false;
	}

}
