/*
 * Builds the test set project tab. It shows only to logged-in users whose browsed project passes a
 * condition for the test set issue type. Rendering starts from the base parameters and adds the
 * project's real versions plus four synthetic analysis choices with translated text. It adds the
 * user's preferences, or a default analysis taken from configuration when none are stored,
 * together with the components list, the test environments field id and the notification settings
 * for the test sets page.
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
import com.soldara.raven.model.TestSetAnalysisVersion;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.SimpleProjectPanelPreferences;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class TestSetProjectPanel extends AbstractRavenProjectTabPanel {

    private final RavenUserPreferences userPreferences;
    private final BeamerCacheService beamerCacheService;

    public TestSetProjectPanel(JiraAuthenticationContext authCtx, ProjectManager projectManager, RavenIssueTypeService issueTypeService, RavenConfiguration configuration, LicenseService licenseService, I18nHelper i18n, RavenUserPreferences userPreferences, BeamerCacheService beamerCacheService) {
        super(authCtx, projectManager, issueTypeService, configuration, licenseService, i18n);
        this.userPreferences = userPreferences;
        this.beamerCacheService = beamerCacheService;
    }

    /**
     * Anonymous visitors never see the panel; otherwise a fresh condition, initialised with the
     * test set issue type name, decides from the browsed project passed under the key project.
     */
    @Override
    public boolean showPanel(BrowseContext ctx) {
        if (ctx.getUser() == null) {
            return false;
        } else{
            Condition condition =
                    new CurrentProjectWithXrayIssueTypeCondition(authCtx, projectManager, configuration, issueTypeService);
            condition.init(ImmutableMap.of("issueType", RavenIssueType.TESTSET.name()));
            Map<String, Object> params =  new HashMap<String, Object>();
            params.put("project", ctx.getProject());
            return condition.shouldDisplay(params);
        }
    }

    @Override
    protected Map<String, Object> createVelocityParams(final BrowseContext browseContext) {
        Map<String, Object> params = super.createVelocityParams(browseContext);

        // The lazy transform is copied into a list straight away, so each project version is
        // mapped once to a bean with its id as a string, its name and its description.
        List<VersionBean> versions = Lists.newArrayList(Iterables.transform(browseContext.getProject().getVersions(), new Function<Version, VersionBean>() {
            @Override
            public VersionBean apply(@Nullable Version version) {
                return new VersionBean(version.getId().toString(), version.getName(), version.getDescription());
            }
        }));


        //create a list for the other analysis gruops
        List<VersionBean> cfVersions = new ArrayList<VersionBean>();

        String titleEmpty = getI18n().getText("projectpanels.testset.version.empty.title");
        String descriptionEmpty = getI18n().getText("projectpanels.testset.version.empty.description");
        VersionBean emptyTestSetVersion = new VersionBean(TestSetAnalysisVersion.NO_VERSION.name().toLowerCase(), titleEmpty, descriptionEmpty);
        cfVersions.add(emptyTestSetVersion);

        //get i18n messages, create bean and add it to the list
        String earliestTitle = getI18n().getText("projectpanels.testset.version.earliest.title");
        String earliestDescription = getI18n().getText("projectpanels.testset.version.earliest.description");
        VersionBean earliestVersion = new VersionBean(TestSetAnalysisVersion.EARLIEST.name().toLowerCase(), earliestTitle, earliestDescription);
        cfVersions.add(earliestVersion);

        String earliestAssignedTitle = getI18n().getText("projectpanels.testset.version.earliest-assigned.title");
        String earliestAssignedDescription = getI18n().getText("projectpanels.testset.version.earliest-assigned.description");
        VersionBean earliestAssignedVersion = new VersionBean(TestSetAnalysisVersion.EARLIEST_ASSIGNED.name().toLowerCase(), earliestAssignedTitle, earliestAssignedDescription);
        cfVersions.add(earliestAssignedVersion);

        String firstAssignedTitle = getI18n().getText("projectpanels.testset.version.first-assigned.title");
        String firstAssignedDescription = getI18n().getText("projectpanels.testset.version.first-assigned.description");
        VersionBean firstAssignedVersion = new VersionBean(TestSetAnalysisVersion.FIRST_ASSIGNED.name().toLowerCase(), firstAssignedTitle, firstAssignedDescription);
        cfVersions.add(firstAssignedVersion);

        // When the user has nothing stored, the configured default such as earliest is uppercased
        // to EARLIEST to find the constant, then stored in lowercase in a new preferences object.
        // An unknown value makes valueOf throw IllegalArgumentException. Unlike the test panel, a
        // first-assigned value is kept as it is.
        SimpleProjectPanelPreferences panelPreferences = userPreferences.getTestSetProjectPanelPreferences(browseContext.getUser(), browseContext.getProject());
        if (panelPreferences == null) {
            //fall back to the configured default
            String defaultVersion = getConfiguration().getDefaultTestSetAnalysisVersion();
            TestSetAnalysisVersion version = TestSetAnalysisVersion.valueOf(defaultVersion.toUpperCase());
            panelPreferences = new SimpleProjectPanelPreferences();
            panelPreferences.setAnalysisVersionId(version.name().toLowerCase());
        }
        // panelPreferences is never null at this point, so only a missing components field leaves
        // the list null; a value such as a,b gives [a, b].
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
        // These are three separate cache lookups, supplying the notification flag, the button flag
        // and the whole test sets page configuration.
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
     * Asks the cache service for the notification configuration tied to the test sets page.
     */
    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Addons_Test_sets);
    }
}
