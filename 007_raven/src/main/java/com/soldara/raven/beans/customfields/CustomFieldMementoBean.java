package com.soldara.raven.beans.customfields;

/**
 * Holds a field value as a string with its entity id and rank. There are no setters, so every
 * field is fixed at construction.
 */
public class CustomFieldMementoBean {
    private int id;
    private int entityId;
    private String value;
    private int rank;

    public CustomFieldMementoBean(int id, int entityId, String value, int rank) {
        this.id = id;
        this.entityId = entityId;
        this.value = value;
        this.rank = rank;
    }

    public int getId() {
        return id;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getValue() {
        return value;
    }

    public int getRank() {
        return rank;
    }
}
