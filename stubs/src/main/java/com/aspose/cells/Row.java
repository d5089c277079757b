// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public class Row {
    private final Cells cells;
    private final int index;

    Row(Cells cells, int index) {
        this.cells = cells;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public boolean isBlank() {
        for (int c = 0; c <= cells.getMaxColumn(); c++) {
            if (cells.peek(index, c) != null && !cells.get(index, c).getStringValue().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
