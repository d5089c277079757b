// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class ParagraphFormat {
    private int alignment;

    public int getAlignment() { return alignment; }
    public void setAlignment(int alignment) { this.alignment = alignment; }

    public void clearFormatting() {
        alignment = 0;
    }
}
