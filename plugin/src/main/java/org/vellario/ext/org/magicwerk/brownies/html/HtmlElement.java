/*
 * Wraps a JDOM Element as an HTML node and offers fluent builders that mostly return this, so
 * calls can be chained. Children are attached directly to the wrapped element, except container
 * wrappers, whose content is copied in instead. The id, class, style and title helpers all go
 * through setAttribute. toString prints the wrapped element through JdomTools.
 */
package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;
import org.vellario.ext.org.magicwerk.brownies.core.StringTools;
import org.vellario.ext.org.magicwerk.brownies.jdom.JdomTools;

/**
 * Html element.
 * 
 */
public class HtmlElement extends XmlElement implements IHtmlElement, IHtmlContent {

    /**
     * Grouping node named after this class: addElem and addElemFirst copy its content into the
     * target instead of attaching the node itself.
     */
    public static class HtmlElementContainer extends HtmlElement {
        public HtmlElementContainer() {
            super(HtmlElementContainer.class.getSimpleName());
        }
    }

    public HtmlElement() {
        super();
    }

    public HtmlElement(String elem) {
        super(new Element(elem));
    }

    public HtmlElement(Element elem) {
        super(elem);
    }

    @Override
    public IHtmlElement getContent() {
        return this;
    }

    @Override
    public HtmlElement addText(String text) {
        return (HtmlElement) super.addText(text);
    }

    @Override
    public HtmlDocument getHtmlDocument() {
        // Builds a fresh HtmlDocument on each call, over the root of whatever tree this element
        // currently belongs to.
        return new HtmlDocument(JdomTools.getRoot(getElement()));
    }

    @Override
    public HtmlElement addElem(IHtmlElement e) {
        if (e != null) {
            // Containers are flattened, so for example adding a container that holds two
            // paragraphs adds the two paragraphs, not the container.
            if (e instanceof HtmlElementContainer || e.getElement() instanceof XmlElementContainer) {
                JdomTools.copyElementContent(getElement(), e.getElement());
            } else {
                getElement().addContent(e.getElement());
            }
        }
        return this;
    }

    public HtmlElement addElemFirst(IHtmlElement e) {
        if (e != null) {
            if (e instanceof HtmlElementContainer || e.getElement() instanceof XmlElementContainer) {
                // Same flattening as addElem, but the copied content goes in at index 0, ahead of
                // the existing children.
                JdomTools.copyElementContent(getElement(), 0, e.getElement());
            } else {
                getElement().addContent(0, e.getElement());
            }
        }
        return this;
    }

    public HtmlElement addElemBefore(IHtmlElement e, IHtmlElement ref) {
        if (e != null) {
            // Placement depends only on ref, which must be non-null whenever e is; this element is
            // untouched apart from being returned.
            JdomTools.addBefore(e.getElement(), ref.getElement());
        }
        return this;
    }

    public HtmlElement addElemAfter(IHtmlElement e, IHtmlElement ref) {
        if (e != null) {
            JdomTools.addAfter(e.getElement(), ref.getElement());
        }
        return this;
    }

    @Override
    public HtmlElement addContent(IHtmlElement e) {
        if (e != null) {
            JdomTools.addContent(getElement(), e.getElement());
        }
        return this;
    }

    @Override
    public <T extends IHtmlElement> T newElem(T e) {
        if (e != null) {
            // Attaches the element and returns the caller's own wrapper, typed as passed, so it
            // can be configured further.
            addElem(e.getElement());
        }
        return e;
    }

    @Override
    public XmlElement newElem(String elemName) {
        Element e = new Element(elemName);
        addElem(e);
        // The returned wrapper shares the Element just added, so changes to it appear in this
        // tree.
        return new HtmlElement(e);
    }

    @Override
    public String getAttribute(String name) {
        return super.getAttribute(name);
    }

    @Override
    public HtmlElement setAttribute(String name, String value) {
        super.setAttribute(name, value);
        return this;
    }

    @Override
    public String getId() {
        return getAttribute("id");
    }

    @Override
    public HtmlElement setId(String id) {
        setAttribute("id", id);
        return this;
    }

    @Override
    public HtmlElement setClass(String clazz) {
        setAttribute("class", clazz);
        return this;
    }

    @Override
    public HtmlElement setClass(String... clazzes) {
        // Class names are joined with single spaces, so ("a", "b") becomes "a b".
        setClass(StringTools.join(" ", clazzes));
        return this;
    }

    @Override
    public HtmlElement addClass(String clazz) {
        // Parses the current class attribute, changes the parsed set and writes the rebuilt string
        // back, leaving the other classes in place.
        CssClasses hc = new CssClasses(getAttribute("class"));
        hc.getClassSet().add(clazz);
        setAttribute("class", hc.getClassString());
        return this;
    }

    @Override
    public HtmlElement removeClass(String clazz) {
        CssClasses hc = new CssClasses(getAttribute("class"));
        hc.getClassSet().remove(clazz);
        setAttribute("class", hc.getClassString());
        return this;
    }

    @Override
    public HtmlElement setStyle(String style) {
        setAttribute("style", style);
        return this;
    }

    @Override
    public HtmlElement setTitle(String title) {
        setAttribute("title", title);
        return this;
    }

    @Override
    public String toString() {
        return JdomTools.print(getElement());
    }
}
