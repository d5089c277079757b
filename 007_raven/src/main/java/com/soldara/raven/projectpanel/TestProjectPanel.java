/*
 * Builds the test project tab. It shows only to logged-in users whose browsed project passes a
 * condition for the test issue type. Rendering starts from the base parameters and adds the
 * project's real versions plus two synthetic analysis choices, earliest unreleased and no version,
 * each with translated text. If the user has no stored preferences, the configured default
 * analysis is used instead, and a first-assigned choice is swapped for no version. Components, the
 * test environments field id and the notification settings for the tests page are also added.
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
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.SimpleProjectPanelPreferences;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class TestProjectPanel extends AbstractRavenProjectTabPanel {

    private final RavenUserPreferences userPreferences;
    private final BeamerCacheService beamerCacheService;

    public TestProjectPanel(JiraAuthenticationContext authCtx, ProjectManager projectManager, RavenIssueTypeService issueTypeService, RavenConfiguration configuration, LicenseService licenseService, I18nHelper i18n, RavenUserPreferences userPreferences, BeamerCacheService beamerCacheService) {
        super(authCtx, projectManager, issueTypeService, configuration, licenseService, i18n);
        this.userPreferences = userPreferences;
        this.beamerCacheService = beamerCacheService;
    }

    /**
     * Anonymous visitors never see the panel; otherwise a fresh condition, initialised with the
     * test issue type name, decides from the browsed project passed under the key project.
     */
    @Override
    public boolean showPanel(BrowseContext ctx) {
        if (ctx.getUser() == null) {
            return false;
        } else{
            Condition condition =
                    new CurrentProjectWithXrayIssueTypeCondition(authCtx, projectManager, configuration, issueTypeService);
            condition.init(ImmutableMap.of("issueType", RavenIssueType.TEST.name()));
            Map<String, Object> params =  new HashMap<String, Object>();
            params.put("project", ctx.getProject());
            return condition.shouldDisplay(params);
        }
    }

    @Override
    protected Map<String, Object> createVelocityParams(BrowseContext browseContext) {
        Map<String, Object> params = super.createVelocityParams(browseContext);

        //get the versions to be displayed
        List<VersionBean> versions = Lists.newArrayList(Iterables.transform(browseContext.getProject().getVersions(), new Function<Version, VersionBean>() {
                    @Override
                    public VersionBean apply(@Nullable Version version) {
                        return new VersionBean(version.getId().toString(), version.getName(), version.getDescription());
                    }
                })
        );

        //create a list for the other analysis gruops
        List<VersionBean> cfVersions = new ArrayList<VersionBean>();

        //get i18n messages
        String earliestUnreleasedTitle = getI18n().getText("projectpanels.test.version.earliest.title");
        String earliestUnreleasedDescription = getI18n().getText("projectpanels.test.version.earliest.description");
        cfVersions.add(new VersionBean(AnalysisGroup.EARLIEST_UNRELEASED.name().toLowerCase(), earliestUnreleasedTitle, earliestUnreleasedDescription));

        //get i18n messages, create bean and add it to the list
        String noVersionTitle = getI18n().getText("projectpanels.test.version.no-version.title");
        String noVersionDescription = getI18n().getText("projectpanels.test.version.no-version.description");
        cfVersions.add(new VersionBean(AnalysisGroup.NO_VERSION.name().toLowerCase(), noVersionTitle, noVersionDescription));

        //get user preferences
        SimpleProjectPanelPreferences panelPreferences = userPreferences.getTestProjectPanelPreferences(browseContext.getUser(), browseContext.getProject());
        // With no stored preferences, the configured default is uppercased to match an
        // AnalysisGroup constant, so no_version becomes NO_VERSION, and a new preferences object
        // carries it in lowercase. valueOf throws IllegalArgumentException if the configured text
        // matches no constant.
        if (panelPreferences == null){
            //fall back to the configured default
            String defaultAnalysis = getConfiguration().getDefaultTestAnalysisVersion();
            AnalysisGroup defaultAnalysisGroup = AnalysisGroup.valueOf(defaultAnalysis.toUpperCase());
            panelPreferences = new SimpleProjectPanelPreferences();
            panelPreferences.setAnalysisVersionId(defaultAnalysisGroup.name().toLowerCase());

        }
        // A first-assigned choice, whether it was stored or came from the default, is not passed
        // on for this panel and is replaced by the no-version group before the template sees it.
        if(AnalysisGroup.valueByNameOf(panelPreferences.getAnalysisVersionId()) == AnalysisGroup.FIRST_ASSIGNED){
            panelPreferences.setAnalysisVersionId(AnalysisGroup.NO_VERSION.name());
        }

        //get user components preference
        List<String> selectedComponents = null;
        if (panelPreferences.getComponents() != null) {
            selectedComponents = Lists.newArrayList(panelPreferences.getComponents().split(","));
        }
        // This stays null when the test environments custom field cannot be found, and that null
        // is still put into the parameters.
        Long testEnvironmentCFId = null;
        CustomField testEnvironmentCF = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
        if (testEnvironmentCF != null) {
            testEnvironmentCFId = testEnvironmentCF.getIdAsLong();
        }
        // Each call asks the cache service again; the two flags and the full tests page
        // configuration are stored under separate keys.
        Boolean beamerConfigurationButton = getBeamerConfiguration().getNotificationEnabled();
        Boolean beamerButton = getBeamerConfiguration().getNotificationButtonEnabled();
        BeamerXrayDto beamerConfigurationParams = getBeamerConfiguration();
        params.put("cfVersions", cfVersions);
        params.put("testEnvironmentCFId", testEnvironmentCFId);
        params.put("versions", versions);

        //user info
        params.put("userPreferences", panelPreferences);
        params.put("selectedComponents", selectedComponents);

        //Beamer
        params.put("beamerConfigurationButon", beamerConfigurationButton);
        params.put("beamerButon", beamerButton);
        params.put("beamerConfigurationParams", beamerConfigurationParams);
        return  params;
    }

    /**
     * Asks the cache service for the notification configuration tied to the tests page.
     */
    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Addons_Tests);
    }

}
