// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.generator.util;

import com.almworks.jira.structure.api.row.StructureRow;

/**
 * Remembers the items whose changes make a generator run again.
 */
public interface RecordingItemChangeFilter {

    void recordItem(StructureRow row);
}
