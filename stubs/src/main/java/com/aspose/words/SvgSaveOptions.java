// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class SvgSaveOptions {
    private boolean exportEmbeddedImages;

    public boolean getExportEmbeddedImages() { return exportEmbeddedImages; }
    public void setExportEmbeddedImages(boolean exportEmbeddedImages) { this.exportEmbeddedImages = exportEmbeddedImages; }
}
