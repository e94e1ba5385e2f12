package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.magicwerk.brownies.core.collections.IGrid;
import org.vellario.ext.org.magicwerk.brownies.core.files.FileTools;
import org.vellario.ext.org.magicwerk.brownies.core.values.Table;
import org.vellario.ext.org.magicwerk.brownies.html.content.HtmlTableFormatter;
import org.vellario.ext.org.magicwerk.brownies.html.content.HtmlToc;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Helper class to easily create a HTML report.
 * <p>
 * A HTML document is created, then different objects can be added which will be converted to a suitable
 * HTML representation.
 * 
 * 
 * @see HtmlToc
 */
public class HtmlReport {

    static final Logger LOG = LoggerFactory.getLogger(HtmlReport.class);

    /** HTML file to use. */
    String htmlFile;
    /** HTML file currently used (a temporary file if no HTML file has been set). */
    String usedHtmlFile;
    /** HTML document. */
    HtmlDocument htmlDoc;
    /** HTML header. */
    HtmlHead htmlHead;
    /** HTML body. */
    HtmlBlock htmlBody;

    /**
     * Constructor.
     */
    public HtmlReport() {
        // A document exists from construction, so getDoc, getHead and getBody return it before
        // anything is added.
        startDoc();
    }

    /**
     * Sets HTML file to use. If kept <code>null</code>, a temporary HTML file will be created.
     * 
     * @param htmlFile
     *            HTML file to use.
     * @return report.
     */
    public HtmlReport setHtmlFile(String htmlFile) {
        this.htmlFile = htmlFile;
        return this;
    }

    /**
     * Returns HTML file currently used.
     * If no HTML file has explicitly been set using {@link HtmlReport#setHtmlFile(String)}, this is
     * a temporary file created when the HTML report was created.
     * 
     * @return HTML file currently used.
     */
    public String getUsedHtmlFile() {
        return usedHtmlFile;
    }

    /**
     * Returns HTML document.
     * 
     * @return HTML document.
     */
    public HtmlDocument getDoc() {
        return htmlDoc;
    }

    public HtmlHead getHead() {
        return htmlHead;
    }

    public HtmlBlock getBody() {
        return htmlBody;
    }

    /**
     * Creates HTML file and shows it in user browser.
     */
    public void showHtml() {
        doCreateHtml();
        LOG.info("Showing HTML file {}", usedHtmlFile);
        ReportTools.showHtmlFile(usedHtmlFile);
    }

    /**
     * Creates HTML file (without showing it in user browser).
     */

    public void createHtml() {
        doCreateHtml();
        LOG.info("Created HTML file {}", usedHtmlFile);
    }

    void doCreateHtml() {
        // A previous createHtml clears htmlDoc, so calling this again writes a new, empty
        // document.
        startDoc();
        // The default style is added only when no resource was added; any added resource replaces
        // it.
        if (htmlDoc.getResources().isEmpty()) {
            htmlDoc.addResource(StyleResource.INSTANCE);
        }
        usedHtmlFile = htmlFile;
        if (usedHtmlFile == null) {
            // Without a set file, every call creates a new temporary file.
            usedHtmlFile = FileTools.createTemp().setPrefix("report").setSuffix(".html").create();
        }
        HtmlTools.createHtmlFile(htmlDoc, usedHtmlFile);

        // Clearing the document makes the next add start a new one; content already written is not
        // carried over.
        htmlDoc = null;
    }

    /**
     * Adds HTML resource to HTML file.
     * 
     * @param res
     *            HTML resource to add.
     */
    public void add(HtmlResource res) {
        startDoc();
        htmlDoc.addResource(res);
    }

    /**
     * Adds HTML resources to HTML file.
     * 
     * @param res
     *            HTML resources to add.
     */
    public void add(HtmlResources res) {
        startDoc();
        htmlDoc.addResources(res);
    }

    /**
     * Adds HTML element to HTML file.
     * 
     * @param elem
     *            HTML element to add.
     */
    public void add(HtmlElement elem) {
        startDoc();
        htmlBody.addElem(elem);
    }

    /**
     * Adds HTML doclet to HTML file.
     * 
     * @param doclet
     *            HTML doclet to add.
     */
    public void add(HtmlDoclet doclet) {
        startDoc();
        htmlDoc.addDoclet(doclet);
    }

    /**
     * Explicitly set HTML document to use.
     * 
     * @param doc
     *            HTML document to use.
     */
    public void setDoc(HtmlDocument doc) {
        htmlDoc = doc;
        // Head and body are taken from the given document; a null doc throws here.
        htmlBody = htmlDoc.getBody();
        htmlHead = htmlDoc.getHead();
    }

    void startDoc() {
        // Lazy creation: returns early while a document exists, so every add may call this.
        if (htmlDoc != null) {
            return;
        }
        setDoc(new HtmlDocument());
    }

    /**
     * Adds TOC.
     * 
     * @param toc
     *            TOC to add.
     */
    public void addToc(HtmlToc toc) {
        // add calls startDoc, so getBody below refers to the current document.
        add(HtmlToc.RESOURCE);

        // The TOC is built from the body as it is now; headings added later are not listed. Index
        // 0 places it before all content.
        HtmlElement tocElem = toc.buildToc(getBody());
        getBody().getElement().addContent(0, tocElem.getElement());
    }

    /**
     * Adds table.
     * 
     * @param t
     *            Table to add.
     */
    public void addTable(Table t) {
        startDoc();

        HtmlTableFormatter htf = new HtmlTableFormatter();
        HtmlTable tab = htf.format(t);

        add(tab);
    }

    /**
     * Adds grid as table.
     * 
     * @param g
     *            Grid to add.
     */
    public void addGrid(IGrid<?> g) {
        startDoc();

        HtmlTableFormatter htf = new HtmlTableFormatter();
        // Grids have no header row.
        htf.setShowHeader(false);
        HtmlTable tab = htf.format(g);

        add(tab);
    }

    /**
     * Adds heading.
     * 
     * @param level
     *            Heading level.
     * @param text
     *            Heading text.
     * @return heading element just added (if further modifications are planned)
     */
    public HtmlHeading addHeading(int level, String text) {
        startDoc();
        HtmlHeading hh = new HtmlHeading(level, text);
        add(hh);
        return hh;
    }

    /**
     * Adds element as first element of body.
     * 
     * @param he
     *            Element to add as first element.
     */
    public void addFirst(HtmlElement he) {
        // Unlike add, this does not call startDoc, so it needs a current document, e.g. one that
        // is not cleared by createHtml.
        htmlDoc.getBody().getElement().addContent(0, he.getElement());
    }

    /**
     * Adds element as last element of body.
     * 
     * @param he
     *            Element to add as last element.
     */
    public void addLast(HtmlElement he) {
        htmlDoc.getBody().getElement().addContent(he.getElement());
    }

}
