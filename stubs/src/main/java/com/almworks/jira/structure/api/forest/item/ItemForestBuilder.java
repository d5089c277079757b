// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.forest.item;

import com.almworks.jira.structure.api.item.ItemIdentity;

/**
 * Adds rows to a forest of items.
 */
public interface ItemForestBuilder {

    ItemForestBuilder nextRow(ItemIdentity itemId);
}
