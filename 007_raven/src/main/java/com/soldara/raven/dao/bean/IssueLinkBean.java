package com.soldara.raven.dao.bean;

import java.util.Objects;

/**
 * Equal by source and destination together, so a hash set drops duplicate links. Direction counts:
 * a link from 1 to 2 differs from one from 2 to 1.
 */
public class IssueLinkBean {

    private final long sourceId;
    private final long destinationId;

    public IssueLinkBean(long sourceId, long destinationId) {
        this.sourceId = sourceId;
        this.destinationId = destinationId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getDestinationId() {
        return destinationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IssueLinkBean)) {
            return false;
        }
        IssueLinkBean other = (IssueLinkBean) o;
        return sourceId == other.sourceId && destinationId == other.destinationId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceId, destinationId);
    }
}
