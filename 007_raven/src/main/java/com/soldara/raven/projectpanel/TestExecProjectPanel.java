/*
 * Builds the test execution project tab. It shows only to logged-in users whose browsed project
 * passes a condition covering both test execution and sub-task test execution issue types.
 * Rendering starts from the base parameters and adds the project's versions, revisions, the merged
 * workflow statuses of both issue types, and the user's saved filters split into component and
 * environment lists. It also adds the test environments custom field id and the notification
 * settings for the test executions page.
 */
package com.soldara.raven.projectpanel;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.web.Condition;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.beans.VersionBean;
import com.soldara.raven.condition.CurrentProjectWithXrayIssueTypeCondition;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.TestExecProjectPanelPreferences;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RevisionService;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.WorkflowStatusUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class TestExecProjectPanel extends AbstractRavenProjectTabPanel {

    private final RavenUserPreferences userPreferences;
    private final RevisionService revisionService;
    private final BeamerCacheService beamerCacheService;

    public TestExecProjectPanel(JiraAuthenticationContext authCtx,
                                ProjectManager projectManager, RavenIssueTypeService issueTypeService,
                                RevisionService revisionService, RavenConfiguration configuration,
                                LicenseService licenseService, I18nHelper i18n, RavenUserPreferences userPreferences, BeamerCacheService beamerCacheService) {
        super(authCtx, projectManager, issueTypeService, configuration, licenseService, i18n);
        this.userPreferences = userPreferences;
        this.revisionService = revisionService;
        this.beamerCacheService = beamerCacheService;
    }

    /**
     * Anonymous visitors never see the panel. For a logged-in user a fresh condition is built on
     * each call and initialised with both issue type names under the keys issueType and
     * issueType2, then asked about the browsed project passed under the key project.
     */
    @Override
    public boolean showPanel(BrowseContext ctx) {
        if (ctx.getUser() == null) {
            return false;
        }else{
            Condition condition =
                    new CurrentProjectWithXrayIssueTypeCondition(authCtx, projectManager, configuration, issueTypeService);
            condition.init(ImmutableMap.of("issueType", RavenIssueType.TESTEXECUTION.name(),
                                           "issueType2", RavenIssueType.SUBTASKTESTEXECUTION.name()));
            Map<String, Object> params =  new HashMap<String, Object>();
            params.put("project", ctx.getProject());
            return condition.shouldDisplay(params);
        }
    }

    @Override
    protected Map<String, Object> createVelocityParams(BrowseContext browseContext) {
        Map<String, Object> params = super.createVelocityParams(browseContext);

        //get the versions
        List<VersionBean> versions = Lists.newArrayList(Iterables.transform(browseContext.getProject().getVersions(), new Function<Version, VersionBean>() {
            @Override
            public VersionBean apply(@Nullable Version version) {
                return new VersionBean(version.getId().toString(), version.getName(), version.getDescription());
            }
        }));

        //get workflow statuses
        Set testExecStatuses= WorkflowStatusUtil.getWorkflowStatusesForProjectAndIssueTypes(browseContext.getProject(), Lists.newArrayList(getIssueTypeService().getIssueType(RavenIssueType.TESTEXECUTION)));
        Set subtaskTestExecStatuses = WorkflowStatusUtil.getWorkflowStatusesForProjectAndIssueTypes(browseContext.getProject(), Lists.newArrayList(getIssueTypeService().getIssueType(RavenIssueType.SUBTASKTESTEXECUTION)));
        // The HashSet merges the statuses of both workflows, keeping one copy of any status they
        // share; no order is kept.
        Set statuses = new HashSet();
        statuses.addAll(testExecStatuses);
        statuses.addAll(subtaskTestExecStatuses);

        //get user preferences
        TestExecProjectPanelPreferences panelPreferences = userPreferences.getTestExecProjectPanelPreferences(browseContext.getUser(), browseContext.getProject());
        //get the project's revisions
        List revisions = revisionService.getRevisions(browseContext.getProject());

        // Both lists stay null when no preferences are stored or a field is unset. A stored value
        // such as comp1,comp2 becomes [comp1, comp2], while an empty string yields a one-element
        // list holding an empty string, because split keeps that single element.
        List<String> selectedComponents = null;
        List<String> selectedEnvironments = null;
        if (panelPreferences != null) {
            if (panelPreferences.getComponents() != null)
                selectedComponents = Lists.newArrayList(panelPreferences.getComponents().split(","));
            if (panelPreferences.getEnvironments() != null)
                selectedEnvironments = Lists.newArrayList(panelPreferences.getEnvironments().split(","));
        }
        // This stays null when the test environments custom field cannot be found, and the null is
        // still put into the parameters.
        Long testEnvironmentCFId = null;
        CustomField testEnvironmentCF = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
        if (testEnvironmentCF != null) {
            testEnvironmentCFId = testEnvironmentCF.getIdAsLong();
        }
        // Each of these three calls asks the cache service again for the test executions page
        // configuration; the notification flag, the button flag and the whole object go into the
        // map separately.
        Boolean beamerConfigurationButton = getBeamerConfiguration().getNotificationEnabled();
        Boolean beamerButton = getBeamerConfiguration().getNotificationButtonEnabled();
        BeamerXrayDto beamerConfigurationParams = getBeamerConfiguration();
        params.put("versions", versions);
        params.put("revisions", revisions);
        params.put("statuses", statuses);
        params.put("testEnvironmentCFId", testEnvironmentCFId);

        //user info
        params.put("userPreferences", panelPreferences);
        params.put("selectedComponents", selectedComponents);
        params.put("selectedEnvironments", selectedEnvironments);

        //Beamer
        params.put("beamerConfigurationButon", beamerConfigurationButton);
        params.put("beamerButon", beamerButton);
        params.put("beamerConfigurationParams", beamerConfigurationParams);
        return params;
    }

    /**
     * Looks up the notification configuration for the test executions page; each panel class
     * passes its own page constant.
     */
    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Addons_Test_Executions);
    }
}
