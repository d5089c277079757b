package com.soldara.raven.appmigration.beans.issuehistory;

import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One change group of an issue's history: who changed the issue, when, and the changed fields.
 */
@DoNotObfuscate
public class MigrationIssueGroupHistoryBean {

    @JsonProperty
    private final String id;

    @JsonProperty
    private final String issueId;

    @JsonProperty
    private final String author;

    /**
     * This is the time of the change as a number, stored as given.
     */
    @JsonProperty
    private final long created;

    /**
     * Items start empty and keep the order in which they are added, which is also their JSON
     * order.
     */
    @JsonProperty
    private final List<Item> items = new ArrayList<>();

    public MigrationIssueGroupHistoryBean(String id, String issueId, String author, long created) {
        this.id = id;
        this.issueId = issueId;
        this.author = author;
        this.created = created;
    }

    /**
     * This appends to the bean's own list after construction, even though the other fields are
     * final.
     */
    public void addItem(Item item) {
        items.add(item);
    }

    public String getId() {
        return id;
    }

    public String getIssueId() {
        return issueId;
    }

    public String getAuthor() {
        return author;
    }

    public long getCreated() {
        return created;
    }

    /**
     * This is the live list, so changes to it show in the bean.
     */
    public List<Item> getItems() {
        return items;
    }

    /**
     * One changed field of a change group, with its old and new values and their display strings.
     */
    @DoNotObfuscate
    public static class Item {

        @JsonProperty
        private final String fieldType;

        @JsonProperty
        private final String field;

        @JsonProperty
        private final String oldValue;

        @JsonProperty
        private final String oldString;

        @JsonProperty
        private final String newValue;

        @JsonProperty
        private final String newString;

        /**
         * An item is fixed once built. The old and new values sit beside their display strings.
         */
        public Item(String fieldType, String field, String oldValue, String oldString, String newValue, String newString) {
            this.fieldType = fieldType;
            this.field = field;
            this.oldValue = oldValue;
            this.oldString = oldString;
            this.newValue = newValue;
            this.newString = newString;
        }

        public String getFieldType() {
            return fieldType;
        }

        public String getField() {
            return field;
        }

        public String getOldValue() {
            return oldValue;
        }

        public String getOldString() {
            return oldString;
        }

        public String getNewValue() {
            return newValue;
        }

        public String getNewString() {
            return newString;
        }
    }
}
