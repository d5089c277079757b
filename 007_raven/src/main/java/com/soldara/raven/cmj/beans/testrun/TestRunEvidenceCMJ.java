/*
 * Describes one evidence file in a test run: its id, entityId, numeric type, issue id, file name,
 * size, MIME type, author and creation date. Jackson 1 and 2 build it through the no-argument
 * constructor and the annotated fields. Code can use either the public all-argument constructor or
 * builder(), whose chained with-calls feed that same constructor in build(). There are no setters,
 * and the created Date is kept by reference.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

import java.util.Date;

@DoNotObfuscate
public class TestRunEvidenceCMJ {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int id;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int entityId;

    /**
     * The type is a plain int code stored as given, with no mapping or range check here.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int type;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long issueId;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String filename;

    /**
     * fileSize is a long, so sizes beyond the int maximum of 2147483647 fit. No unit conversion or
     * non-negative check is made here.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long fileSize;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String mimeType;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String author;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Date created;

    public TestRunEvidenceCMJ(){}

    /**
     * This constructor is public alongside the builder. The int parameters id, entityId and type
     * sit next to each other, so swapping them compiles without error.
     */
    public TestRunEvidenceCMJ(int id, int entityId, int type, long issueId, String filename, long fileSize,
                              String mimeType, String author, Date created) {
        this.id = id;
        this.entityId = entityId;
        this.type = type;
        this.issueId = issueId;
        this.filename = filename;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
        this.author = author;
        this.created = created;
    }

    public int getId() {
        return id;
    }

    public int getEntityId() {
        return entityId;
    }

    public int getType() {
        return type;
    }

    public long getIssueId() {
        return issueId;
    }

    public String getFilename() {
        return filename;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getAuthor() {
        return author;
    }

    public Date getCreated() {
        return created;
    }

    /**
     * builder() is the only way to get a Builder, because the Builder's constructor is private.
     * Each call returns a fresh builder with every field at 0 or null.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int id;
        private int entityId;
        private int type;
        private long issueId;
        private String filename;
        private long fileSize;
        private String mimeType;
        private String author;
        private Date created;

        private Builder() {}

        public Builder withId(int id) {
            this.id = id;
            return this;
        }

        public Builder withEntityId(int entityId) {
            this.entityId = entityId;
            return this;
        }

        public Builder withType(int type) {
            this.type = type;
            return this;
        }

        public Builder withIssueId(long issueId) {
            this.issueId = issueId;
            return this;
        }

        public Builder withFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder withFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder withMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder withAuthor(String author) {
            this.author = author;
            return this;
        }

        public Builder withCreated(Date created) {
            this.created = created;
            return this;
        }

        /**
         * Fields that were never set reach the constructor as 0 or null. The builder can be
         * reused, and each build() returns a new bean holding the builder's current values, all
         * sharing the same Date instance.
         */
        public TestRunEvidenceCMJ build() {
            return new TestRunEvidenceCMJ(id, entityId, type, issueId, filename, fileSize, mimeType, author, created);
        }
    }
}
