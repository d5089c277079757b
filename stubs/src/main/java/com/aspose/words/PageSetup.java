// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class PageSetup {
    private int orientation = Orientation.PORTRAIT;
    private int sectionStart;
    private final TextColumnCollection textColumns = new TextColumnCollection();

    public int getOrientation() { return orientation; }
    public int getSectionStart() { return sectionStart; }
    public TextColumnCollection getTextColumns() { return textColumns; }

    void copyFrom(PageSetup other) {
        orientation = other.orientation;
        sectionStart = other.sectionStart;
        textColumns.setCount(other.textColumns.getCount());
    }
}
