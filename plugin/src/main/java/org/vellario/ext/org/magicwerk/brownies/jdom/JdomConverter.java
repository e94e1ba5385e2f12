package org.vellario.ext.org.magicwerk.brownies.jdom;

import org.vellario.ext.org.jdom2.Element;
import org.vellario.ext.org.magicwerk.brownies.core.types.PropertyClass;
import org.vellario.ext.org.magicwerk.brownies.core.types.Type;
import org.vellario.ext.org.magicwerk.brownies.core.values.AbstractConverter;

//-----------------------------------------------------------------------------
/**
 * This class provides converting Java objects into {@link Element} trees and back.
 */
public class JdomConverter<E> extends AbstractConverter<Element, E> {

    /** JDOM storage mode */
    public static enum StorageMode {
        /** Store values in child elements */
        ELEMENT,

        /** Store values in attributes of main element */
        ATTRIBUTE,
    };

    /** JDOM storage mode */
    StorageMode storageMode = StorageMode.ELEMENT;

    /** Element name */
    String elemName = null;

    /** Representation of null value */
    String nullValue = "";

    //-----------------------------------------------------------------------------

    public JdomConverter() {
        super();
    }

    /**
     * Constructor
     *
     * @param clazz    class for which to create converter
     */
    public JdomConverter(Class<E> clazz) {
        super(clazz);
    }

    /**
     * Constructor
     *
     * @param propClass    PropertyClass of converter instance
     */
    public JdomConverter(PropertyClass<E> propClass) {
        super(propClass);
    }

    //-----------------------------------------------------------------------------
    /**
     * Set JDOM storage mode (default is StorageMode.ELEMENT)
     *
     * @param storageMode        JDOM storage mode
     * @return                    This instance
     */
    public JdomConverter<E> setStorageMode(StorageMode storageMode) {
        this.storageMode = storageMode;
        return this;
    }

    //-----------------------------------------------------------------------------

    @Override
    public Element createStore(PropertyClass<E> propClass) {
        // The name is fixed by the first call. Later calls reuse it even when given a different
        // PropertyClass.
        if (elemName == null) {
            elemName = propClass.getClassType().getName();
        }
        return new Element(elemName);
    }

    //-----------------------------------------------------------------------------

    @Override
    public Object getProperty(Element elem, String name) {
        // A null storageMode matches neither branch and ends in AssertionError.
        if (this.storageMode == StorageMode.ELEMENT) {
            return JdomTools.getChildText(elem, name);
        } else
        if (this.storageMode == StorageMode.ATTRIBUTE) {
            return JdomTools.getAttributeValue(elem, name);
        } else {
            throw new AssertionError();
        }
    }

    //-----------------------------------------------------------------------------

    @Override
    public void putProperty(Element elem, String name, Type<Object> type, Object val) {
        // When format returns null, nullValue ("" by default) is written instead. A null value and
        // an empty formatted value are therefore stored the same way.
        String formatted = type.format(val);
        if (this.storageMode == StorageMode.ELEMENT) {
            if (formatted == null) {
                JdomTools.setTextValue(elem, name, this.nullValue);
            } else {
                JdomTools.setTextValue(elem, name, formatted);
            }
        } else
        if (this.storageMode == StorageMode.ATTRIBUTE) {
            if (formatted == null) {
                JdomTools.setAttributeValue(elem, name, this.nullValue);
            } else {
                JdomTools.setAttributeValue(elem, name, formatted);
            }
        } else {
            throw new AssertionError();
        }
    }

    //-----------------------------------------------------------------------------
}
