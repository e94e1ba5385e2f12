package org.vellario.ext.org.magicwerk.brownies.swt.widgets;

/**
 * Provides access to a list of lines.
 * 
 */
public interface ILineBuffer {
    /**
     * Valid indices for getLine run from 0 to getNumLines() - 1.
     */
    public int getNumLines();

    public String getLine(int index);
}
