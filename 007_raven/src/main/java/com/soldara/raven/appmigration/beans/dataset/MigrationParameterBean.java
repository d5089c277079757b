package com.soldara.raven.appmigration.beans.dataset;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A parameter definition of a migrated dataset; list parameters carry their values and, when migrated, the list id.
 */
@DoNotObfuscate
public class MigrationParameterBean {

    @JsonProperty
    private final long id;

    @JsonProperty
    private final String name;

    @JsonProperty
    private final String type;

    /**
     * This is false unless it is set on the builder.
     */
    @JsonProperty
    private final boolean complex;

    /**
     * The values of a list parameter. This is null unless set.
     */
    @JsonProperty
    private final List<String> listValues;

    /**
     * This is set only when the list itself was migrated. Otherwise it is null.
     */
    @JsonProperty
    private final String listId;

    private MigrationParameterBean(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.type = builder.type;
        this.complex = builder.complex;
        // The value list is held as given, not copied.
        this.listValues = builder.listValues;
        this.listId = builder.listId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isComplex() {
        return complex;
    }

    public List<String> getListValues() {
        return listValues;
    }

    public String getListId() {
        return listId;
    }

    public static class Builder {

        private long id;
        private String name;
        private String type;
        private boolean complex;
        private List<String> listValues;
        private String listId;

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder complex(boolean complex) {
            this.complex = complex;
            return this;
        }

        public Builder listValues(List<String> listValues) {
            this.listValues = listValues;
            return this;
        }

        public Builder listId(String listId) {
            this.listId = listId;
            return this;
        }

        public MigrationParameterBean build() {
            return new MigrationParameterBean(this);
        }
    }
}
