package com.soldara.raven.beans.customfields;

/**
 * Carries new raw text for the entity with the given id.
 */
public class NativeUpdateBean {
    private int entityId;
    private String raw;

    public NativeUpdateBean(int entityId, String raw) {
        this.entityId = entityId;
        this.raw = raw;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getRaw() {
        return raw;
    }
}
