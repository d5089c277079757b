package com.soldara.raven.appmigration.beans.test;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The version details of a migrated test version.
 */
@DoNotObfuscate
public class MigrationTestVersionBean {

    @JsonProperty
    private final int id;

    @JsonProperty
    private final String name;

    @JsonProperty
    private final int rank;

    @JsonProperty
    private final String creator;

    @JsonProperty
    private final String createdDate;

    @JsonProperty
    private final boolean isDefault;

    @JsonProperty
    private final boolean archived;

    /**
     * The index is independent of id and rank. Each comes from its own builder setter.
     */
    @JsonProperty
    private final int index;

    /**
     * Values are read out of the builder at build time, so later builder calls do not change a
     * built bean.
     */
    private MigrationTestVersionBean(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.rank = builder.rank;
        this.creator = builder.creator;
        this.createdDate = builder.createdDate;
        this.isDefault = builder.isDefault;
        this.archived = builder.archived;
        this.index = builder.index;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getRank() {
        return rank;
    }

    public String getCreator() {
        return creator;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isArchived() {
        return archived;
    }

    public int getIndex() {
        return index;
    }

    /**
     * A setter that is never called leaves its field at 0, null or false. build() does not check
     * for missing values.
     */
    public static class Builder {

        private int id;
        private String name;
        private int rank;
        private String creator;
        private String createdDate;
        private boolean isDefault;
        private boolean archived;
        private int index;

        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder rank(int rank) {
            this.rank = rank;
            return this;
        }

        public Builder creator(String creator) {
            this.creator = creator;
            return this;
        }

        public Builder createdDate(String createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        public Builder isDefault(boolean isDefault) {
            this.isDefault = isDefault;
            return this;
        }

        public Builder archived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public Builder index(int index) {
            this.index = index;
            return this;
        }

        /**
         * Each call returns a new bean from the builder's current state, so one builder can
         * produce several beans.
         */
        public MigrationTestVersionBean build() {
            return new MigrationTestVersionBean(this);
        }
    }
}
