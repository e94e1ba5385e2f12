/*
 * Renders an analyzed application as text: the classes, then for each class its module, package,
 * class accesses, fields and methods, and under each method its field and method accesses. Every
 * collection is sorted by its string form, so the output does not depend on the order of the
 * underlying sets. printApplicationSummary instead builds a package tree of the classes and
 * reduces it to class counts per package.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.Collection;
import java.util.Comparator;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.MapTree;
import org.vellario.ext.org.magicwerk.brownies.core.collections.TreeTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringPrinter;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools.JavaAnalyzerTools;

public class AnalyzerPrinter {

	public String printApplication(ApplicationDef ad) {
		StringPrinter buf = new StringPrinter();
		for (ClassDef cd : sorted(ad.getClassDefs())) {
			buf.println("- ClassDef: {}", printClass(cd));
		}
		return buf.toString();
	}

	public String printClass(ClassDef cd) {
		StringPrinter buf = new StringPrinter();
		buf.println("Class: {}", format(cd.getName()));

		PackageDef pd = cd.getDeclaringPackage();
		// Requires the class to have a declaring package; the module is formatted as it is, even
		// if null.
		ModuleDef ud = pd.getDeclaringModule();
		buf.println(format(ud));
		buf.println(format(pd));

		for (AccessClass ac : sorted(cd.getAccessClasses())) {
			buf.println("- AccessClass: {}", format(ac));
		}

		for (FieldDef fd : sorted(cd.getFieldDefs())) {
			buf.println("- FieldDef: {}", format(fd));
		}
		for (MethodDef md : sorted(cd.getMethodDefs())) {
			buf.print(printMethod(md));
		}
		return buf.toString();
	}

	public String printMethod(MethodDef md) {
		StringPrinter buf = new StringPrinter();
		buf.println("- MethodDef: {}", format(md));

		for (AccessField af : sorted(md.getAccessFields())) {
			buf.println("-- AccessField: {}", format(af));
		}
		for (AccessMethod am : sorted(md.getAccessMethods())) {
			buf.println("-- AccessMethod: {}", format(am));
		}
		return buf.toString();
	}

	public <T> IList<T> sorted(Collection<T> coll) {
		// Sorts a copy, so the caller's collection keeps its order; the key is the same text that
		// gets printed.
		IList<T> sorted = GapList.create(coll);
		sorted.sort(Comparator.comparing(s -> format(s)));
		return sorted;
	}

	public String format(Object obj) {
		return ObjectTools.toString(obj);
	}

	public String printApplicationSummary(ApplicationDef ad) {
		MapTree<String, ClassDef> t = JavaAnalyzerTools.getClassTree(ad, true);
		// Drops primitive and array classes; nodes without a ClassDef, such as packages, are kept.
		t.removeValueIf(cd -> cd != null && (cd.getClassType() == ClassType.PRIMITVE || cd.getClassType() == ClassType.ARRAY));
		MapTree<IList<String>, Integer> t2 = reduceClassTree(t);
		return t2.toString();
	}

	MapTree<IList<String>, Integer> reduceClassTree(MapTree<String, ClassDef> tree) {

		// Concatenate pkg1.pkg2.cls where pkg2 is only present in cls
		MapTree<IList<String>, IList<ClassDef>> t2 = TreeTools.reduce(tree, false);
		// The copy keeps the tree's shape; the traversal below puts counts into the nodes it
		// collapses.
		MapTree<IList<String>, Integer> newTree = (MapTree) t2.copy();

		// Collect for each sub-tree the number of classes
		TreeTools.traverse(newTree, node -> {
			IList<IList<Object>> values = node.getChildValues();

			// Do not process leaf nodes because they already have their value attached
			boolean hasValue = false;
			for (IList<Object> vals : values) {
				if (vals.containsIf(v -> v != null)) {
					hasValue = true;
					break;
				}
			}

			// A node with at least one child holding a value is replaced by a leaf holding the
			// number of non-null values in its subtree. For example, a package whose three
			// children are classes becomes a single node with value 3, so the summary stops at the
			// packages that directly contain classes.
			if (hasValue) {
				int count = TreeTools.count(node, v -> v != null);
				node.setValue(count);
				node.removeChildren();
			}

		});
		return newTree;
	}

}
