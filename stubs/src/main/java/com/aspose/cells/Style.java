// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

/** Font, horizontal alignment (1 centre, 7 left, 8 right) and wrapping of a cell. */
public class Style {
    private final Font font = new Font();
    private int horizontalAlignment;
    private boolean textWrapped;

    public Font getFont() { return font; }
    public int getHorizontalAlignment() { return horizontalAlignment; }
    public void setHorizontalAlignment(int horizontalAlignment) { this.horizontalAlignment = horizontalAlignment; }
    public boolean isTextWrapped() { return textWrapped; }
    public void setTextWrapped(boolean textWrapped) { this.textWrapped = textWrapped; }
}
