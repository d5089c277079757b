// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public class CellsFactory {
    public Style createStyle() { return new Style(); }
}
