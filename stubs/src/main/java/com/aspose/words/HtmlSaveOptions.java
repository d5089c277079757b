// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class HtmlSaveOptions {
    private final int saveFormat;
    private IImageSavingCallback imageSavingCallback;

    public HtmlSaveOptions(int saveFormat) {
        this.saveFormat = saveFormat;
    }

    public int getSaveFormat() { return saveFormat; }
    public IImageSavingCallback getImageSavingCallback() { return imageSavingCallback; }
    public void setImageSavingCallback(IImageSavingCallback callback) { this.imageSavingCallback = callback; }
}
