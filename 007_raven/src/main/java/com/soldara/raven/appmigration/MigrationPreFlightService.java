package com.soldara.raven.appmigration;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.appmigration.beans.PreFlightResult;
import com.soldara.raven.appmigration.beans.preflight.PreFlightBean;
import com.soldara.raven.beans.ServiceResultBean;

import java.util.Collection;

/**
 * Checks, before a cloud migration, that the Raven links of the selected projects stay inside the
 * selection.
 */
@RavenComponent
public interface MigrationPreFlightService {

    /**
     * The listener wraps this result in the pre-migration report of the manifest, before any data
     * is exported.
     */
    PreFlightBean preFlightCheck(Collection<Project> projects);

    PreFlightResult testPlanLinkCheck(Collection<Project> projects);

    PreFlightResult testPreconditionLinkCheck(Collection<Project> projects);

    PreFlightResult testCallLinkCheck(Collection<Project> projects);

    PreFlightResult testExecPlanLinkCheck(Collection<Project> projects);

    PreFlightResult testSetLinkCheck(Collection<Project> projects);

    PreFlightResult testRunDefectLinkCheck(Collection<Project> projects);

    PreFlightResult testRunLinkCheck(Collection<Project> projects);

    /**
     * This check takes no projects, unlike the other link checks.
     */
    PreFlightResult requirementLinkCheck();

    /**
     * The report is returned as a service result rather than thrown on failure.
     */
    ServiceResultBean<String> exportDependencyReport();
}
