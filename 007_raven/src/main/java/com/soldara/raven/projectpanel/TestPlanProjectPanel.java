/*
 * Builds the test plan project tab. It shows only to logged-in users whose browsed project passes
 * a condition for the test plan issue type. Rendering starts from the base parameters and adds the
 * project's versions, the workflow statuses of the test plan issue type, and the user's saved
 * preferences with their components split into a list. It also adds the notification settings for
 * the test plans page.
 */
package com.soldara.raven.projectpanel;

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
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.TestPlanProjectPanelPreferences;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.WorkflowStatusUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class TestPlanProjectPanel extends AbstractRavenProjectTabPanel {

    private final RavenUserPreferences userPreferences;
    private final BeamerCacheService beamerCacheService;

    public TestPlanProjectPanel(
            JiraAuthenticationContext authCtx, ProjectManager projectManager,
            RavenIssueTypeService issueTypeService, RavenConfiguration configuration, LicenseService licenseService, I18nHelper i18n, RavenUserPreferences userPreferences, BeamerCacheService beamerCacheService){
        super(authCtx, projectManager,issueTypeService, configuration, licenseService, i18n);
        this.userPreferences = userPreferences;
        this.beamerCacheService = beamerCacheService;
    }

    /**
     * Anonymous visitors never see the panel; otherwise a fresh condition, initialised with only
     * the test plan issue type name, decides from the browsed project passed under the key
     * project.
     */
    @Override
    public boolean showPanel(BrowseContext ctx){
        if(ctx.getUser() == null){
            return false;
        }
        else {
            Condition condition =
                    new CurrentProjectWithXrayIssueTypeCondition(authCtx, projectManager, configuration, issueTypeService);
            condition.init(ImmutableMap.of("issueType", RavenIssueType.TESTPLAN.name()));
            Map<String, Object> params =  new HashMap<String, Object>();
            params.put("project", ctx.getProject());
            return condition.shouldDisplay(params);
        }
    }

    @Override
    protected Map<String, Object> createVelocityParams(BrowseContext browseContext){
        Map<String, Object> params = super.createVelocityParams(browseContext);

        //get the versions to be displayed
        List<VersionBean> versions = Lists.newArrayList(Iterables.transform(browseContext.getProject().getVersions(), new Function<Version, VersionBean>() {
            @Override
            public VersionBean apply(@Nullable Version version) {
                return new VersionBean(version.getId().toString(), version.getName(), version.getDescription());
            }
        }));

        //get workflow statuses
        Set workflowStatuses= WorkflowStatusUtil.getWorkflowStatusesForProjectAndIssueTypes(browseContext.getProject(), Lists.newArrayList(getIssueTypeService().getIssueType(RavenIssueType.TESTPLAN)));


        //get preferences of the selected user
        TestPlanProjectPanelPreferences panelPreferences = userPreferences.getTestPlanProjectPanelPreferences(browseContext.getUser(), browseContext.getProject());
        // Getting components from preferences
        List<String> selectedComponents = null;
        // Both checks are needed because preferences may be absent and a stored record may lack
        // components, and in either case selectedComponents stays null. A value such as a,b gives
        // [a, b].
        if (panelPreferences != null && panelPreferences.getComponents() != null) {
            selectedComponents = Lists.newArrayList(panelPreferences.getComponents().split(","));
        }
        // These are three separate lookups in the cache service: the notification flag, the button
        // flag and the full test plans configuration.
        Boolean beamerConfigurationButton = getBeamerConfiguration().getNotificationEnabled();
        Boolean beamerButton = getBeamerConfiguration().getNotificationButtonEnabled();
        BeamerXrayDto beamerConfigurationParams = getBeamerConfiguration();
        params.put("versions", versions);
        params.put("statuses", workflowStatuses);

        //user info
        params.put("selectedComponents", selectedComponents);
        params.put("userPreferences", panelPreferences);

        //Beamer
        params.put("beamerConfigurationButon", beamerConfigurationButton);
        params.put("beamerButon", beamerButton);
        params.put("beamerConfigurationParams", beamerConfigurationParams);
        return params;
    }

    /**
     * Asks the cache service for the notification configuration tied to the test plans page.
     */
    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Addons_Test_Plans);
    }
}
