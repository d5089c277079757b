// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public class Column {
    private final int index;

    Column(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
