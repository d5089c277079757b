// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public class HtmlLoadOptions {
    private boolean autoFitColsAndRows;
    private boolean deleteRedundantSpaces;

    public void setAutoFitColsAndRows(boolean value) { autoFitColsAndRows = value; }
    public boolean getAutoFitColsAndRows() { return autoFitColsAndRows; }
    public void setDeleteRedundantSpaces(boolean value) { deleteRedundantSpaces = value; }
    public boolean getDeleteRedundantSpaces() { return deleteRedundantSpaces; }
}
