/*
 * Pairs an image model with the attachment it refers to. Both references are set in the
 * constructor and can be replaced later through the setters.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDto;

public class ImageAttachModel {

    private ImagesModel imagesModel;
    private AttachmentDto attachment;

    /**
     * Stores both arguments as given, without checking them; either one may be null.
     */
    public ImageAttachModel(ImagesModel imagesModel, AttachmentDto attachment) {
        this.imagesModel = imagesModel;
        this.attachment = attachment;
    }

    public ImagesModel getImagesModel() {
        return imagesModel;
    }

    public void setImagesModel(ImagesModel imagesModel) {
        this.imagesModel = imagesModel;
    }

    public AttachmentDto getAttachment() {
        return attachment;
    }

    public void setAttachment(AttachmentDto attachment) {
        this.attachment = attachment;
    }
}
