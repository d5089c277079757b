package com.soldara.raven.beans;

import com.soldara.raven.beans.testrunoverallsection.EntityContextBean;
import java.util.Date;

/**
 * Size and date come in two forms: fileSize and created hold display text, numericalFileSize and
 * createdDate the raw values.
 */
public class AttachmentBean {
    private int id;
    private String fileName;
    private String mimeType;
    private String fileIcon;
    private String fileIconAlt;
    /**
     * Holds the readable text set by readableFileSize, not a byte count.
     */
    private String fileSize;
    /**
     * Set only by Builder.fileSize(long); getFileSize() does not return it.
     */
    private long numericalFileSize;
    private String created;
    private Date createdDate;
    private String author;
    private String authorFullName;
    private String fileURL;
    private String filePath;
    private EntityContextBean entityContext;

    public AttachmentBean() {
    }

    public int getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileIcon() {
        return fileIcon;
    }

    public String getFileIconAlt() {
        return fileIconAlt;
    }

    public String getFileSize() {
        return fileSize;
    }

    public long getNumericalFileSize() {
        return numericalFileSize;
    }

    public String getCreated() {
        return created;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public String getAuthor() {
        return author;
    }

    public String getAuthorFullName() {
        return authorFullName;
    }

    public String getFileURL() {
        return fileURL;
    }

    public String getFilePath() {
        return filePath;
    }

    public EntityContextBean getEntityContext() {
        return entityContext;
    }

    public void setEntityContext(EntityContextBean entityContext) {
        this.entityContext = entityContext;
    }

    /**
     * Leaves mimeType, numericalFileSize, createdDate, authorFullName, fileURL, filePath and
     * entityContext unset.
     */
    public AttachmentBean(int id, String fileName, String fileIcon, String fileIconAlt, String fileSize, String created,
                          String author) {
        this.id = id;
        this.fileName = fileName;
        this.fileIcon = fileIcon;
        this.fileIconAlt = fileIconAlt;
        this.fileSize = fileSize;
        this.created = created;
        this.author = author;
    }

    /**
     * Same value as getMimeType().
     */
    public String getMIMEType() {
        return mimeType;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each call writes into one bean and build() returns that same instance, so calls made after
     * build() still change the returned bean.
     */
    public static class Builder {
        private final AttachmentBean bean = new AttachmentBean();

        public Builder id(int id) {
            bean.id = id;
            return this;
        }

        public Builder fileName(String fileName) {
            bean.fileName = fileName;
            return this;
        }

        public Builder mimeType(String mimeType) {
            bean.mimeType = mimeType;
            return this;
        }

        public Builder fileIcon(String fileIcon) {
            bean.fileIcon = fileIcon;
            return this;
        }

        public Builder fileIconAlt(String fileIconAlt) {
            bean.fileIconAlt = fileIconAlt;
            return this;
        }

        /**
         * Fills the display field; fileSize(long) fills the numeric one, and both are needed to
         * have both.
         */
        public Builder readableFileSize(String readableFileSize) {
            bean.fileSize = readableFileSize;
            return this;
        }

        public Builder fileSize(long fileSize) {
            bean.numericalFileSize = fileSize;
            return this;
        }

        /**
         * Fills the display field; createdDate(Date) fills the raw one.
         */
        public Builder readableCreatedDate(String readableCreatedDate) {
            bean.created = readableCreatedDate;
            return this;
        }

        public Builder createdDate(Date createdDate) {
            bean.createdDate = createdDate;
            return this;
        }

        public Builder author(String author) {
            bean.author = author;
            return this;
        }

        public Builder authorFullName(String authorFullName) {
            bean.authorFullName = authorFullName;
            return this;
        }

        public Builder fileURL(String fileURL) {
            bean.fileURL = fileURL;
            return this;
        }

        public Builder filePath(String filePath) {
            bean.filePath = filePath;
            return this;
        }

        public AttachmentBean build() {
            return bean;
        }
    }
}
