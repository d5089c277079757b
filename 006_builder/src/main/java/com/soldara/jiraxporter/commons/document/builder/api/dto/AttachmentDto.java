package com.soldara.jiraxporter.commons.document.builder.api.dto;

import java.util.Date;

/**
 * An attachment as the document builder sees it; it travels as JSON inside the mapped fields.
 */
public class AttachmentDto {

    /**
     * These fields are set only in the constructor; the class has no setters.
     */
    private long id;
    private String name;
    private String url;
    private String thumbnailUrl;
    private String filePath;
    private String thumbnailPath;
    private String description;
    /**
     * The passed Date is kept, not copied, so changing it later changes this DTO.
     */
    private Date createdDate;
    private String mimeType;
    private long fileSize;

    /**
     * Several String parameters sit side by side; passing them in another order compiles but mixes
     * the values up.
     */
    public AttachmentDto(long id, String name, String url, String thumbnailUrl, String filePath, String thumbnailPath,
            String description, Date createdDate, String mimeType, long fileSize) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.filePath = filePath;
        this.thumbnailPath = thumbnailPath;
        this.description = description;
        this.createdDate = createdDate;
        this.mimeType = mimeType;
        this.fileSize = fileSize;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreatedDate() {
        return createdDate;
    }
}
