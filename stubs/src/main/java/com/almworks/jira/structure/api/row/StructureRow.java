// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.ItemIdentity;

/**
 * A row of a structure, showing one item.
 */
public interface StructureRow {

    ItemIdentity getItemId();

    /** The item of the row if it is of the given class, otherwise null. */
    <I> I getItem(Class<I> itemClass);
}
