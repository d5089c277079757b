// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public interface IImageSavingCallback {
    void imageSaving(ImageSavingArgs args) throws Exception;
}
