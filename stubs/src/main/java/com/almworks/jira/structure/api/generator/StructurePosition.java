// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.row.StructureRow;

/**
 * A place in a structure: under a row.
 */
public interface StructurePosition {

    StructureRow getUnder();
}
