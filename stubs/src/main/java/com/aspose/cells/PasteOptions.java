// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public class PasteOptions {
    private int pasteType;
    private boolean skipBlanks;

    public void setPasteType(int pasteType) { this.pasteType = pasteType; }
    public int getPasteType() { return pasteType; }
    public void setSkipBlanks(boolean skipBlanks) { this.skipBlanks = skipBlanks; }
    public boolean getSkipBlanks() { return skipBlanks; }
}
