package com.soldara.raven.email.model;

/**
 * An image sent inside an email, referenced from the body by its content id.
 */
public class EmailAttachment {

    private final String contentId;
    private final String resourcePath;
    private final String contentType;

    /**
     * equals and hashCode are not overridden, so loadImages keys its map by instance identity.
     */
    public EmailAttachment(String contentId, String resourcePath, String contentType) {
        this.contentId = contentId;
        this.resourcePath = resourcePath;
        this.contentType = contentType;
    }

    public String getContentId() {
        return contentId;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getContentType() {
        return contentType;
    }
}
