/*
 * Holds the sizing for an image expression: width, height, and maximum width and height. It
 * derives a toScale flag that is true whenever width or height is missing. Both constructors and
 * both size setters recompute that flag, so after construction it is never null.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

public class ImageModel extends BaseModel{

    private Integer width;
    private Integer height;
    private Integer maxWidth;
    private Integer maxHeight;
    private Boolean toScale;

    public ImageModel() {
        setToScale();
    }

    /**
     * Any argument may be null. For example, (200, null, 800, 600) sets toScale to true, because
     * the height is missing.
     */
    public ImageModel(Integer width, Integer height, Integer maxWidth, Integer maxHeight) {
        this.width = width;
        this.height = height;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        setToScale();
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
        setToScale();
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
        setToScale();
    }

    public Integer getMaxWidth() {
        return maxWidth;
    }

    /**
     * Changing a maximum does not recompute toScale, because the flag depends only on width and
     * height.
     */
    public void setMaxWidth(Integer maxWidth) {
        this.maxWidth = maxWidth;
    }

    public Integer getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(Integer maxHeight) {
        this.maxHeight = maxHeight;
    }

    public Boolean isToScale() {
        return toScale;
    }
    
    /**
     * With width 200 and height 100 the flag is false. If either value is null, it is true.
     */
    private void setToScale() {
        this.toScale = ((this.width == null) || (this.height == null));
    }

}
