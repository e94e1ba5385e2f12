/*
 * Holds a caret position and the start and end of a selection as public, mutable fields. Its
 * equals and hashCode compare all three by value and treat two null fields as equal.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

/**
 * Represents the different caret and selection positions.
 */
public class Selection {

    /**
     * Caret position.
     */
    public RenderPos caretPos;

    /**
     * Beginning of selection.
     */
    public RenderPos startSelection;

    /**
     * End of selection.
     */
    public RenderPos endSelection;

    /**
     * Folds the three fields in with the multiplier 31, using 0 for a null field. With all three
     * null the result is 31*(31*(31*1+0)+0)+0 = 29791. The fields are public, so changing one
     * after the object is stored in a hash-based collection changes its hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((caretPos == null) ? 0 : caretPos.hashCode());
        result = prime * result + ((endSelection == null) ? 0 : endSelection.hashCode());
        result = prime * result + ((startSelection == null) ? 0 : startSelection.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires exactly the same runtime class, so a subclass instance never equals a plain
        // Selection.
        if (getClass() != obj.getClass())
            return false;
        Selection other = (Selection) obj;
        if (caretPos == null) {
            if (other.caretPos != null)
                return false;
        } else if (!caretPos.equals(other.caretPos))
            return false;
        if (endSelection == null) {
            if (other.endSelection != null)
                return false;
        } else if (!endSelection.equals(other.endSelection))
            return false;
        if (startSelection == null) {
            if (other.startSelection != null)
                return false;
        } else if (!startSelection.equals(other.startSelection))
            return false;
        return true;
    }

}
