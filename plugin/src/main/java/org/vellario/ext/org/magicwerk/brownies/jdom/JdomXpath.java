package org.vellario.ext.org.magicwerk.brownies.jdom;

import java.util.List;
import java.util.regex.Pattern;

import org.vellario.ext.org.jdom2.Attribute;
import org.vellario.ext.org.jdom2.Element;
import org.vellario.ext.org.jdom2.JDOMException;
import org.vellario.ext.org.jdom2.Namespace;
import org.vellario.ext.org.jdom2.Text;
import org.vellario.ext.org.jdom2.filter.Filters;
import org.vellario.ext.org.jdom2.xpath.XPath;
import org.vellario.ext.org.jdom2.xpath.XPathExpression;
import org.vellario.ext.org.jdom2.xpath.XPathFactory;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.regex.RegexTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.parser.StringParser;
import org.vellario.ext.org.magicwerk.brownies.core.xml.XPathParser;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

public class JdomXpath {

    final static Logger LOG = LoggerFactory.getLogger(JdomXpath.class);

    //-----------------------------------------------------------------------------

    public static final XPathFactory	XPATH_FACTORY = XPathFactory.instance();

	/**
	 * Prefix bound to the element's default namespace in createXPathWithDefaultNamespace and
	 * inserted into the path by convertXPath.
	 */
	private static final String NS = "ns";
	
    /**
     * The passthrough filter does no type check, so the element type T is unchecked until
     * selectNodes verifies each entry.
     */
    @SuppressWarnings("unchecked")
    public static <T> XPathExpression<T> createXPathExpr(String xpath) {
		return (XPathExpression<T>) XPATH_FACTORY.compile(xpath, Filters.fpassthrough());
    }

    @SuppressWarnings("unchecked")
	public static <T> IList<T> selectNodes(Element elem, XPathExpression<T> xpath, Class<T> clazz) {
    	
		// The list is updated in place. For a String target, an attribute becomes its value, an
		// element becomes its name (not its text), and a text node becomes its text. Any other
		// node type is left as it is.
		IList<T> list = (IList<T>)doSelectNodes(elem, xpath);
		for (int i = 0; i < list.size(); i++) {
			Object obj = list.get(i);
			if (String.class.isAssignableFrom(clazz)) {
		        if (obj instanceof Attribute) {
		            obj = ((Attribute)obj).getValue();
		        } else
		        if (obj instanceof Element) {
			        obj = ((Element)obj).getName();
		        } else
		        if (obj instanceof Text) {
		            obj = ((Text)obj).getText();
		        }
		        T val = (T)obj;
			    list.set(i, val);
			}
			// This check runs after the conversion. For a String target, nodes other than
			// attribute, element or text fail here. For any other target, each node must already
			// be an instance of clazz or null.
			CheckTools.check(ObjectTools.isInstanceOrNull(obj, clazz), "Invalid class: {}", ObjectTools.getClass(obj));
		}
		
	    return list;
    }

    //-----------------------------------------------------------------------------

	private static IList<?> doSelectNodes(Element elem, XPathExpression<?> xpath) {
		return GapList.create(xpath.evaluate(elem));
    }

    //-----------------------------------------------------------------------------

    /**
     * Creates XPath for specified xpath string.
     *
     * @param xpath        xpath
     * @return            created XPath
     */
    public static XPath createXPath(String xpath) {
        // The checked JDOMException is rethrown wrapped in the unchecked WrapperException.
        try {
            return XPath.newInstance(xpath);
        } catch (JDOMException e) {
            throw new WrapperException(e);
        }
    }

    /**
     * Creates XPath for specified xpath string.
     *
     * @param xpath        xpath
     * @param prefix    namespace prefix to use
     * @param uri        namespace URI to use
     * @return            created XPath
     */
    public static XPath createXPath(String xpath, String prefix, String uri) {
        try {
            XPath xp = XPath.newInstance(xpath);
            xp.addNamespace(prefix, uri);
            return xp;
        } catch (JDOMException e) {
            throw new WrapperException(e);
        }
    }

    /**
     * Creates XPath for specified xpath string.
     *
     * @param xpath        xpath
     * @param ns        namespace to use
     * @return            created XPath
     */
    public static XPath createXPath(String xpath, Namespace ns) {
        try {
            XPath xp = XPath.newInstance(xpath);
            xp.addNamespace(ns);
            return xp;
        } catch (JDOMException e) {
            throw new WrapperException(e);
        }
    }

    /**
     * Create an XPath with default namespace set.
     * <p>
     * WARNING: Xpath needs to be modified.
     */
    public static XPath createXPathWithDefaultNamespace(String xpath, Element elem) {
        // In XPath 1.0 an unprefixed name matches only elements without a namespace. So each step
        // is rewritten to use the "ns" prefix, and that prefix is bound to the element's default
        // namespace.
        try {
        	String convertedXpath = convertXPath(xpath);
            XPath xp = XPath.newInstance(convertedXpath);
            String defNs = JdomTools.getDefaultNamespace(elem);
            xp.addNamespace(NS, defNs);
            return xp;
        } catch (JDOMException e) {
            throw new WrapperException(e);
        }
    }

	private static String convertXPath(String xpath) {
		StringBuilder buf = new StringBuilder();
        XPathParser parser = new XPathParser();
        for (StringParser.Part part : parser.parseParts(xpath)) {
        	if ("string".equals(part.getType())) {
        		buf.append(part.getString());
        	} else {
        		String partText = part.getString();
        		// Splits at each "/" followed by a word character. Steps starting with "@", "*" or
        		// "/" keep no prefix. Examples: "a/b" becomes "ns:a/ns:b" (a relative path's first
        		// name step is prefixed too, a function call is not), "//x" becomes "//ns:x", and
        		// "x/@id" becomes "ns:x/@id".
        		List<String> pieces = RegexTools.split(partText, Pattern.compile("/(?=\\w)"));
        		for (int i = 0; i < pieces.size(); i++) {
        			if (i > 0) {
						buf.append("/" + NS + ":");
        			} else if (buf.length() == 0 && partText.matches("(?s)\\p{L}[\\w.-]*+(?!\\s*+[(:]).*")) {
						buf.append(NS + ":");
        			}
        			buf.append(pieces.get(i));
        		}
        	}
        }
        
		return buf.toString();
	}
	
    /**
     * Returns if specified element can be found using the specified xpath.
     *
     * @param match            element to look for
     * @param context        context in which to search for element
     * @param xpathMatch    xpath to use
     * @return                true if element matches the context
     */
    public static boolean match(Element match, Element context, String xpathMatch) {
        // An xpath that selects non-elements fails the class check with an exception; it does not
        // return false. Any match anywhere under the context counts.
        List<?> select = selectNodes(context, xpathMatch, Element.class);
        return select.contains(match);
    }

    /**
     * Returns if specified element can be found using the specified xpath.
     *
     * @param match            element to look for
     * @param context        context in which to search for element
     * @param xpathMatch    xpath to use
     * @return                true if element matches the context
     */
    public static boolean match(Element match, Element context, XPath xpathMatch) {
        List<?> select = selectNodes(context, xpathMatch, Element.class);

        return select.contains(match);
    }

    //-----------------------------------------------------------------------------

    /**
     * Returns node(s) selected by specified xpath.
     *
     * @param elem        context element
     * @param xpathSelect    xpath to select
     * @param clazz        class of result list
     *
     * @return            selected nodes
     */
    public static <T> IList<T> selectNodes(Element elem, String xpathSelect, Class<T> clazz) {
        XPath xpath = createXPath(xpathSelect);
        return selectNodes(elem, xpath, clazz);
    }

    /**
     * Returns single node selected by specified xpath.
     *
     * @param elem        context element
     * @param xpathSelect    xpath to select
     * @param clazz        class of result
     * @return            expected node or null
     */
    public static <T> T selectSingleNode(Element elem, String xpathSelect, Class<T> clazz) {
        XPath xpath = createXPath(xpathSelect);
        return selectSingleNode(elem, xpath, clazz);
    }

    /**
     * Returns node selected by specified xpath.
     *
     * @param elem        context element
     * @param xpath        xpath to select
     * @param clazz        class of result
     * @return            expected node or null
     */
    @SuppressWarnings("unchecked")
    public static <T> T selectSingleNode(Element elem, XPath xpath, Class<T> clazz) {
        // Unlike selectNodes, there is no conversion to String here, so a String clazz accepts
        // only String results. No result gives null, and more than one fails the check.
        List<T> list = (List<T>) doSelectNodes(elem, xpath);
        if (list.isEmpty()) {
            return null;
        }
        CheckTools.check(list.size() == 1, "Multiple nodes selected");

        T t = list.get(0);
        CheckTools.check(ObjectTools.isInstanceOrNull(t, clazz), "Invalid class: {}", ObjectTools.getClass(t));

        return t;
    }

    //-----------------------------------------------------------------------------

    /**
     * Returns node(s) selected by specified xpath.
     *
     * @param elem        context element
     * @param xpath        xpath to select
     * @param clazz        class of result list
     * @return            selected nodes
     */
    @SuppressWarnings("unchecked")
	public static <T> IList<T> selectNodes(Element elem, XPath xpath, Class<T> clazz) {
		// Same conversion and check as the XPathExpression overload, for the older XPath API.
		IList<T> list = (IList<T>)doSelectNodes(elem, xpath);
		for (int i = 0; i < list.size(); i++) {
			Object obj = list.get(i);
			if (String.class.isAssignableFrom(clazz)) {
		        if (obj instanceof Attribute) {
		            obj = ((Attribute)obj).getValue();
		        } else
		        if (obj instanceof Element) {
			        obj = ((Element)obj).getName();
		        } else
		        if (obj instanceof Text) {
		            obj = ((Text)obj).getText();
		        }
		        T val = (T)obj;
			    list.set(i, val);
			}
			CheckTools.check(ObjectTools.isInstanceOrNull(obj, clazz), "Invalid class: {}", ObjectTools.getClass(obj));
		}
	    return list;
    }

    //-----------------------------------------------------------------------------

    private static IList<?> doSelectNodes(Element elem, XPath xpath) {
        try {
            // JDOMException is wrapped in JdomException here but in WrapperException by
            // createXPath. Callers that catch must handle both.
            return GapList.create(xpath.selectNodes(elem));
        } catch (JDOMException e) {
            throw new JdomException(e);
        }
    }

    //-----------------------------------------------------------------------------
}
