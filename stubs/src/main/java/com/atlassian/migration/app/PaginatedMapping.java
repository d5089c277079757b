// Stand-in for the Atlassian app migration API (com.atlassian.migration).
package com.atlassian.migration.app;

import java.util.Map;

/**
 * The mappings of one namespace of a transfer, read a page at a time.
 */
public interface PaginatedMapping {

    /** Moves to the next page; false when there is none. */
    boolean next();

    /** The mappings of the current page: server id to cloud id. */
    Map<String, String> getMapping();
}
