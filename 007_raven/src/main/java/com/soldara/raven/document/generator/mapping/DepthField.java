/*
 * Records one field name with flags for whether its first, last and per-iteration forms are
 * wanted. Two instances naming the same field can be folded together by merge.
 */
package com.soldara.raven.document.generator.mapping;

public class DepthField {

    private String field;

    private boolean hasFirst;

    private boolean hasLast;

    private boolean isIteration;

    public DepthField(String field, boolean hasFirst, boolean hasLast, boolean isIteration) {
        this.field = field;
        this.hasFirst = hasFirst;
        this.hasLast = hasLast;
        this.isIteration = isIteration;
    }

    public DepthField(String field) {
        this.field = field;
        this.hasFirst = false;
        this.hasLast = false;
        this.isIteration = false;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public boolean hasFirst() {
        return hasFirst;
    }

    public boolean hasLast() {
        return hasLast;
    }

    public boolean isIteration() {
        return isIteration;
    }

    public void setFirst() {
        this.hasFirst = true;
    }

    public void setLast() {
        this.hasLast = true;
    }

    public void setIteration() {
        this.isIteration = true;
    }

    /**
     * Equality and hash follow field alone, so field must be non-null and should not be changed
     * through setField while the object sits in a hash-based set.
     */
    @Override
    public int hashCode() {
        return field.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DepthField && this.field.equals(((DepthField) obj).getField());
    }

    /**
     * Only an equal instance is merged, and each flag becomes true if either side had it; when the
     * names differ, false is returned and nothing changes.
     */
    public boolean merge(DepthField depthField) {
        if (!depthField.equals(this)) {
            return false;
        }
        this.hasFirst = this.hasFirst || depthField.hasFirst();
        this.hasLast = this.hasLast || depthField.hasLast();
        this.isIteration = this.isIteration || depthField.isIteration();
        return true;
    }
}
