// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public class ImageOrPrintOptions {
    private int imageType;

    public void setImageType(int imageType) { this.imageType = imageType; }
    public int getImageType() { return imageType; }
}
