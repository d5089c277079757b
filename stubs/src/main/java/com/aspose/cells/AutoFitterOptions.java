// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public class AutoFitterOptions {
    private int autoFitMergedCellsType;
    private int autoFitWrappedTextType;
    private boolean ignoreHidden;

    public void setAutoFitMergedCellsType(int value) { autoFitMergedCellsType = value; }
    public void setAutoFitWrappedTextType(int value) { autoFitWrappedTextType = value; }
    public void setIgnoreHidden(boolean value) { ignoreHidden = value; }
    public boolean getIgnoreHidden() { return ignoreHidden; }
}
