/*
 * Static helpers that edit a JavaParser syntax tree in place. Import edits walk up from any node
 * to its enclosing CompilationUnit through JavaParserTools.getParentNode and change that unit's
 * import list. Modifier edits replace a type's, field's or method's whole modifier list with the
 * given keywords, and field edits are applied to the FieldDeclaration that owns the variable.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.sources;

import com.github.javaparser.HasParentNode;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.nodeTypes.NodeWithModifiers;

import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Defines refactoring helper methods.
 * 
 */
public class JavaParserRefactor {

	public static void addImport(HasParentNode<?> node, String typeName) {
		CompilationUnit cu = JavaParserTools.getParentNode(node, CompilationUnit.class);
		cu.addImport(typeName);
	}

	public static void removeImport(HasParentNode<?> node, String typeName) {
		CompilationUnit cu = JavaParserTools.getParentNode(node, CompilationUnit.class);
		NodeList<ImportDeclaration> ids = cu.getImports();
		if (ids != null)
			ids.removeIf(id -> id.getNameAsString().equals(typeName));
	}

	public static void removeImport(HasParentNode<?> node, Predicate<ImportDeclaration> filter) {
		CompilationUnit cu = JavaParserTools.getParentNode(node, CompilationUnit.class);
		NodeList<ImportDeclaration> ids = cu.getImports();
		if (ids != null)
			ids.removeIf(filter);
	}

	public static void setTypeKeywords(TypeDeclaration<?> type, IList<Modifier.Keyword> keywords) {
		setKeywords(type, keywords);
	}

	public static void setFieldKeywords(VariableDeclarator field, IList<Modifier.Keyword> keywords) {
		// Modifiers live on the FieldDeclaration, so for "int a, b;" changing the keywords for a
		// also changes them for b.
		FieldDeclaration fd = JavaParserTools.getFieldDeclaration(field);
		setKeywords(fd, keywords);
	}

	public static void setMethodKeywords(CallableDeclaration<?> method, IList<Modifier.Keyword> keywords) {
		setKeywords(method, keywords);
	}

	public static void setKeywords(NodeWithModifiers<?> node, IList<Modifier.Keyword> keywords) {
		// Replaces every existing modifier: keywords not in the list are dropped, and an empty
		// list removes all modifiers.
		node.setModifiers(keywords.toArray(Modifier.Keyword.class));
	}

}
