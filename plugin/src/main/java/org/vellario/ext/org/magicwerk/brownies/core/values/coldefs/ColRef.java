/*
 * Refers to a column either by index or by name, never both: the index constructor leaves the name
 * null, the name constructor sets the index to -1, and toString shows both fields as they are.
 */
package org.vellario.ext.org.magicwerk.brownies.core.values.coldefs;

public class ColRef {
    int colIndex;
    String colName;

    public ColRef(int colIndex) {
        this.colIndex = colIndex;
        this.colName = null;
    }

    public ColRef(String colName) {
        this.colIndex = -1;
        this.colName = colName;
    }

    /**
     * @return index of ColRef or -1
     */
    public int getColIndex() {
        return colIndex;
    }

    /**
     * @return name of ColRef or null
     */
    public String getColName() {
        return colName;
    }

    @Override
    public String toString() {
        return "ColRef [colIndex=" + colIndex + ", colName=" + colName + "]";
    }

}
