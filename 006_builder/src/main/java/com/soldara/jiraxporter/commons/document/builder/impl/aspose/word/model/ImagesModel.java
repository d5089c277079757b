/*
 * Adds to ImageModel the settings for placing a group of images: how to sort them, which key picks
 * them out, a pattern string and an alignment code. All of these are plain fields that are set
 * after construction.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.SortBy;

/**
 * Extends ImageModel to add attributes for map with list of images to be added
 */
public class ImagesModel extends ImageModel {

    private SortBy sortby;
    private String mapKey;
    private String pattern;
    /**
     * This is a primitive int, so it reads 0 until setAlignment is called, while the reference
     * fields above stay null until they are set.
     */
    private int alignment;

    public ImagesModel(){
        super();
    }

    public ImagesModel(Integer width, Integer height, Integer maxWidth, Integer maxHeight){
        super(width, height, maxWidth, maxHeight);
    }

    public SortBy getSortby() {
        return sortby;
    }

    public void setSortby(SortBy sortby) {
        this.sortby = sortby;
    }

    public String getMapKey() {
        return mapKey;
    }

    public void setMapKey(String mapKey) {
        this.mapKey = mapKey;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

}
