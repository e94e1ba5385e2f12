package org.vellario.examples;

import org.vellario.ext.org.magicwerk.brownies.core.values.Table;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlElement;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlReport;
import org.vellario.ext.org.magicwerk.brownies.html.content.HtmlToc;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AnalyzerPrinter;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ApplicationDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.JavaAnalyzer;

/**
 * Example of the analyzer and HTML libraries: analyzes a class folder or jar with JavaAnalyzer, prints the model
 * with AnalyzerPrinter and writes it as HtmlReport: a table of the classes, then the printed model of each class.
 * <p>
 * Arguments: class folder (the root of its packages) or jar, and optionally the HTML file (default: a temporary
 * file).
 */
public class AnalyzerExample {

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("Usage: AnalyzerExample <class folder or jar> [<HTML file>]");
			System.exit(1);
		}
		String classPath = args[0];
		String htmlFile = (args.length > 1) ? args[1] : null;

		ApplicationDef app = new JavaAnalyzer().addClassPath(classPath).analyze();
		AnalyzerPrinter printer = new AnalyzerPrinter();
		System.out.println(printer.printApplicationSummary(app));
		System.out.println(printer.printApplication(app));

		// The model holds the classes referenced too: the report shows those of the class folder or jar
		HtmlReport report = new HtmlReport().setHtmlFile(htmlFile);
		report.addHeading(1, "Classes of " + classPath);
		Table table = new Table("Class", "Fields", "Methods", "Classes used");
		for (ClassDef cd : printer.sorted(app.getClassDefs())) {
			if (!cd.getDeclaringModule().isDefaultModule()) {
				table.addRow(cd.getName(), cd.getFieldDefs().size(), cd.getMethodDefs().size(), cd.getAccessClasses().size());
			}
		}
		report.addTable(table);
		for (ClassDef cd : printer.sorted(app.getClassDefs())) {
			if (!cd.getDeclaringModule().isDefaultModule()) {
				report.addHeading(2, cd.getName());
				report.add(new HtmlElement("pre").addText(printer.printClass(cd)));
			}
		}
		report.addToc(new HtmlToc());
		report.createHtml();
		System.out.println("Report: " + report.getUsedHtmlFile());
	}
}
