// Stand-in for the Atlassian app migration API (com.atlassian.migration).
package com.atlassian.migration.app.listener;

import com.atlassian.migration.app.AppCloudMigrationGateway;
import com.atlassian.migration.app.MigrationDetailsV1;

/**
 * An app's cloud migration listener, found by the host among the plug-ins' exported components and called when a
 * transfer of the app's data starts.
 */
public interface DiscoverableListener {

    void onStartAppMigration(AppCloudMigrationGateway migrationGateway, String transferId, MigrationDetailsV1 migrationDetails);
}
