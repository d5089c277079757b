package com.soldara.raven.archiving.entityfilter;

/**
 * Which entities a query or filter keeps with regard to archiving.
 */
public enum ArchiveFilterMode {
    NO_FILTER,
    NOT_ARCHIVED_ENTITIES_ONLY,
    ARCHIVED_ENTITIES_ONLY;

    /**
     * Whether an entity with the given archived state is kept in this mode.
     */
    public boolean accepts(boolean archived) {
        switch (this) {
            case NOT_ARCHIVED_ENTITIES_ONLY:
                return !archived;
            case ARCHIVED_ENTITIES_ONLY:
                return archived;
            // NO_FILTER lands here and keeps everything, as would any constant added later without
            // its own case.
            default:
                return true;
        }
    }
}
