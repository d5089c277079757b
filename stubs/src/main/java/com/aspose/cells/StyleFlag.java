// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public class StyleFlag {
    private boolean alignments;

    public void setAlignments(boolean alignments) { this.alignments = alignments; }
    public boolean getAlignments() { return alignments; }
}
