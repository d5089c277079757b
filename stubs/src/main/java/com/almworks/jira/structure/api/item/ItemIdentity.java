// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.item;

import java.util.Objects;

/**
 * Identifies an item shown in a structure: its type and its id.
 */
public final class ItemIdentity {

    private final String itemType;
    private final long longId;

    public ItemIdentity(String itemType, long longId) {
        this.itemType = itemType;
        this.longId = longId;
    }

    public String getItemType() {
        return itemType;
    }

    public long getLongId() {
        return longId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemIdentity && itemType.equals(((ItemIdentity) other).itemType)
                && longId == ((ItemIdentity) other).longId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemType, longId);
    }
}
