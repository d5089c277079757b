package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.cucumber.FeatureBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.service.impl.result.ImportResult;
import java.io.InputStream;
import java.io.InputStreamReader;
import javax.ws.rs.core.UriInfo;

/**
 * Imports execution results of test frameworks.
 */
@RavenComponent
public interface ExecutionResultImportService {
    ImportResult importFromStream(InputStream input, String fileName);

    ImportResult importForIssue(Issue issue, InputStream input, String fileName);

    ImportResult importForIssueKey(String key, Issue issue, InputStream input, String fileName);

    /**
     * All metadata is passed as strings, and the environments as a single string. The plan issue
     * is separate from the target issue.
     */
    ImportResult importWithMetadata(String project, String environments, String revision, String version, Issue issue, Issue plan, InputStream input, String fileName);

    /**
     * The JSON imports take results and info as two separate readers, plus the request's UriInfo.
     */
    ImportResult importJUnitJson(InputStreamReader results, InputStreamReader info, UriInfo context);

    ImportResult importNUnitJson(InputStreamReader results, InputStreamReader info, UriInfo context);

    ImportResult importRobotJson(InputStreamReader results, InputStreamReader info, UriInfo context);

    ImportResult importBean(ExecutionResultBean bean);

    ImportResult importCucumberJson(InputStreamReader results, InputStreamReader info, UriInfo context);

    /**
     * Takes the cucumber FeatureBean. importBehaveFeatureBeans takes the behave one, named in full
     * because both classes are called FeatureBean. Varargs may be empty.
     */
    ImportResult importBehaveBeans(FeatureBean... featureBeans);

    ImportResult importBehaveJson(InputStreamReader results, InputStreamReader info, UriInfo context);

    ImportResult importBehaveFeatureBeans(com.soldara.raven.beans.behave.FeatureBean... featureBeans);
}
