// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public class CellArea {
    public int StartRow;
    public int EndRow;
    public int StartColumn;
    public int EndColumn;

    public CellArea() { }

    public CellArea(int startRow, int startColumn, int endRow, int endColumn) {
        StartRow = startRow; StartColumn = startColumn; EndRow = endRow; EndColumn = endColumn;
    }
}
