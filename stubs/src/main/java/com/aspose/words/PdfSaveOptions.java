// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class PdfSaveOptions {
    private int compliance;

    public int getCompliance() { return compliance; }
    public void setCompliance(int compliance) { this.compliance = compliance; }
}
