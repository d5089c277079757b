// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public class PdfSaveOptions {
    private int compliance;

    public void setCompliance(int compliance) { this.compliance = compliance; }
    public int getCompliance() { return compliance; }
}
