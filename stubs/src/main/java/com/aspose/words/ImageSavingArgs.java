// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class ImageSavingArgs {
    private String imageFileName;

    public String getImageFileName() { return imageFileName; }
    public void setImageFileName(String imageFileName) { this.imageFileName = imageFileName; }
}
