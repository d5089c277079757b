// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class CellFormat {
    private double width;

    public double getWidth() { return width; }
    public void setWidth(double width) { this.width = width; }
}
