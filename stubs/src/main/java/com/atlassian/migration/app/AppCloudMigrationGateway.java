// Stand-in for the Atlassian app migration API (com.atlassian.migration).
package com.atlassian.migration.app;

import java.io.OutputStream;

/**
 * What the host's cloud migration offers an app's listener during a transfer: the mappings of the migrated host
 * entities and streams to upload the app's data.
 */
public interface AppCloudMigrationGateway {

    /** A new stream of app data of the transfer under the label; closing it uploads the data. */
    OutputStream createAppData(String transferId, String label);

    /** The mappings (server id to cloud id) of the namespace in the transfer, a page at a time. */
    PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize);
}
