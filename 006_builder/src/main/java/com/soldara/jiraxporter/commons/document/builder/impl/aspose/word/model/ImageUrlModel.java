/*
 * Holds an image identified by a URL, with its width and height and the raw expression it was
 * parsed from. Everything else comes from ImageModel.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

public class ImageUrlModel extends ImageModel {

    private String url;
    private String originalExpression;

    public ImageUrlModel() {
        super();
    }

    public ImageUrlModel(String url, Integer width, Integer height, String originalExpression) {
        // The two nulls take the places that ImagesModel fills with maxWidth and maxHeight, so
        // this constructor leaves both of those values null.
        super(width, height, null, null);
        this.url = url;
        this.originalExpression = originalExpression;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOriginalExpression() {
        return originalExpression;
    }

    public void setOriginalExpression(String originalExpression) {
        this.originalExpression = originalExpression;
    }

}
