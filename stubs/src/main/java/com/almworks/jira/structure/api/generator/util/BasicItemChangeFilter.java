// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.generator.util;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BasicItemChangeFilter {

    private BasicItemChangeFilter() {
    }

    /** A filter that keeps the identities of the recorded rows' items. */
    public static RecordingItemChangeFilter createRecording() {
        Set<ItemIdentity> items = ConcurrentHashMap.newKeySet();
        return row -> items.add(row.getItemId());
    }
}
