package com.soldara.jiraxporter.commons.document.builder.api.format;

/**
 * The application an export is made for: names the watermark text and image used on trial exports.
 */
public enum AppSource {
    /**
     * The image name is a relative resource path; the text is used as written.
     */
    XRAY("Generated with an evaluation version of Raven document generator", "images/watermark.png");

    private final String watermarkText;
    private final String imageName;

    AppSource(String watermarkText, String imageName) {
        this.watermarkText = watermarkText;
        this.imageName = imageName;
    }

    public String getWatermarkText() {
        return watermarkText;
    }

    public String getImageName() {
        return imageName;
    }
}
