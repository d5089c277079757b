package com.soldara.raven.appmigration;

import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.migration.app.AppCloudMigrationGateway;
import com.atlassian.migration.app.MigrationDetailsV1;
import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.soldara.analytics.util.AppPlatform;
import com.soldara.raven.appmigration.beans.reports.PreMigrationReport;
import com.soldara.raven.appmigration.export.ManifestStorage;
import com.soldara.raven.license.LicenseDetailsLookup;
import com.soldara.raven.service.CloudMigrationService;
import com.soldara.raven.util.LicenseUtils;
import com.soldara.raven.util.PluginUtil;
import com.soldara.raven.util.XrayCloudMigrationUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the host's cloud migration of a transfer to the migration services, in their export order: the projects
 * are those the transfer maps, and every file goes to the transfer's app data under its label.
 */
public class RavenCloudMigrationListener implements DiscoverableListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(RavenCloudMigrationListener.class);
    private static final String PROJECT_NAMESPACE = "jira:project";
    /**
     * Project mappings are read 100 at a time.
     */
    private static final int PAGE_SIZE = 100;

    private final List<CloudMigrationService> migrationServices;
    private final MigrationPreFlightService preFlightService;
    private final ProjectManager projectManager;
    private final JiraLicenseManager jiraLicenseManager;

    public RavenCloudMigrationListener(List<CloudMigrationService> migrationServices, MigrationPreFlightService preFlightService,
                                       ProjectManager projectManager, JiraLicenseManager jiraLicenseManager) {
        this.migrationServices = migrationServices;
        this.preFlightService = preFlightService;
        this.projectManager = projectManager;
        this.jiraLicenseManager = jiraLicenseManager;
    }

    @Override
    public void onStartAppMigration(AppCloudMigrationGateway migrationGateway, String transferId, MigrationDetailsV1 migrationDetails) {
        Set<Project> projects = new LinkedHashSet<>();
        // Only mappings in the project namespace are read. Their keys are server project ids.
        PaginatedMapping mapping = migrationGateway.getPaginatedMapping(transferId, PROJECT_NAMESPACE, PAGE_SIZE);
        while (mapping.next()) {
            // A non-numeric key throws a NumberFormatException. Ids with no project on this server
            // are dropped.
            mapping.getMapping().keySet().stream().map(Long::valueOf).map(projectManager::getProjectObj)
                    .filter(Objects::nonNull).forEach(projects::add);
        }
        LOGGER.warn("Cloud migration {} of {} projects", transferId, projects.size());

        // Every file written through the storage becomes app data of this transfer.
        ManifestStorage storage = migrationGateway::createAppData;
        // The platform is Data Center only when a license is found and it is a Data Center
        // license. It is Server otherwise, including when no license is found.
        AppPlatform platform = LicenseUtils.getApplicationLicenseDetailsIncludeEvaluation(jiraLicenseManager)
                .map(LicenseDetailsLookup::getLicenseDetails)
                .filter(LicenseDetails::isDataCenter)
                .map(licenseDetails -> AppPlatform.DATA_CENTER)
                .orElse(AppPlatform.SERVER);
        // Only the project keys reach the manifest. The pre-flight check runs on the same projects
        // before any export.
        ManifestSession manifestSession = new ManifestSession(transferId, PluginUtil.getRavenVersion(), platform,
                projects.stream().map(Project::getKey).collect(Collectors.toSet()),
                new PreMigrationReport(preFlightService.preFlightCheck(projects)));

        // The temporary directory and the pre-migration manifest come before the services, so a
        // failed service still leaves the pre-flight result exported.
        XrayCloudMigrationUtil.createMigrationTempDirectory(transferId);
        XrayCloudMigrationUtil.exportPreMigrationManifest(manifestSession, storage);
        // The services run one after another in the sorted order, each on a copy of the injected
        // list. An exception stops the run and the final manifest is not exported.
        for (CloudMigrationService service : XrayCloudMigrationUtil.getSortedMigratorServices(new ArrayList<>(migrationServices))) {
            service.migrate(storage, transferId, manifestSession, projects);
        }
        // The final manifest comes last so it holds every service's counts, errors and durations.
        XrayCloudMigrationUtil.exportManifest(manifestSession, storage);
    }
}
