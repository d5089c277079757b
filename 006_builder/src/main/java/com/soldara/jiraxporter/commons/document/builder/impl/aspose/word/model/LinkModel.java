/*
 * A BaseModel subtype with no fields of its own, so this kind of model can be told apart by its
 * class.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

public class LinkModel extends BaseModel {

    public LinkModel() {
        super();
    }

}
