/*
 * Project mapping step of the CSV test import. It offers existing projects in which the user can
 * create issues and that carry the Test issue type. It collects a project key and name, date and
 * date-time patterns, and a folder-creation choice, then validates them into the session's
 * CsvImportConfig. doDefault seeds the patterns from the config, falling back to the formatter's
 * hint. doValidation runs the base checks, then checks project access and Test type support,
 * stores valid patterns and the project on the config, and finally checks folder permissions.
 * readFromCsv switches between requiring a usable chosen project and only rejecting an existing
 * project the user cannot create issues in.
 */
package com.soldara.raven.csvimport.web;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.ParameterUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.google.common.collect.ImmutableList;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.csvimport.CsvImportConfig;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRepositoryPermissionService;
import com.soldara.raven.util.UserUtil;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayProjectMappingPage extends XrayAbstractCsvProjectMappingPage {

    private static final Logger LOG = LoggerFactory.getLogger(XrayProjectMappingPage.class);

    // Bound from the form as a string; anything other than "true" (case-insensitive) parses to
    // false. doDefault resets it to false.
    private boolean readFromCsv;

    private final DateTimeFormatter dateTimeFormatter;

    // Form-bound patterns. They are seeded only when doDefault finds a config, and are written to
    // the config only if they are non-blank and valid.
    private String dateImportFormat;
    private String dateTimeImportFormat;

    private final RavenIssueTypeService ravenIssueTypeService;
    private final PermissionManager permissionManager;
    private final RavenConfigurationService ravenConfigurationService;
    private final TestRepositoryPermissionService testRepositoryPermissionService;

    public XrayProjectMappingPage(UsageTrackingService usageTrackingService,
                                  ProjectService projectService,
                                  ProjectManager projectManager,
                                  WebInterfaceManager webInterfaceManager,
                                  PluginAccessor pluginAccessor,
                                  DateTimeFormatter dateTimeFormatter,
                                  RavenIssueTypeService ravenIssueTypeService,
                                  PermissionManager permissionManager,
                                  RavenConfigurationService ravenConfigurationService,
                                  TestRepositoryPermissionService testRepositoryPermissionService) {

        super(usageTrackingService, webInterfaceManager, pluginAccessor, projectService, projectManager);
        this.dateTimeFormatter = dateTimeFormatter;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.permissionManager = permissionManager;
        this.ravenConfigurationService = ravenConfigurationService;
        this.testRepositoryPermissionService = testRepositoryPermissionService;
    }

    // Adjusts state only when the base outcome is INPUT; redirects and other outcomes pass through
    // unchanged. An empty config pattern falls back to the formatter hint. Without a config both
    // fields keep their current values.
    @Override
    @RuntimeMethodFlag
    public String doDefault() throws Exception {
        String input = super.doDefault();
        if (INPUT.equals(input)) {
            readFromCsv = false;
            Optional<CsvImportConfig> configBean = getConfigBean();
            configBean.ifPresent(config -> this.dateImportFormat = StringUtils.defaultIfEmpty(config.getDatePattern(), dateTimeFormatter.getFormatHint()));
            configBean.ifPresent(config -> this.dateTimeImportFormat = StringUtils.defaultIfEmpty(config.getDateTimePattern(), dateTimeFormatter.getFormatHint()));
        }
        return input;
    }

    // Visibility depends only on being logged in; no project permission is checked here.
    protected boolean canSeePage() {
        return getLoggedInUser() != null;
    }

    @RuntimeMethodFlag
    @Override
    protected void doValidation() {
        // Base validation runs first; the project-specific checks run only when a config is
        // present.
        super.doValidation();
        getConfigBean().ifPresent(this::validate);
    }

    private void validate(CsvImportConfig configBean) {

        if (isPreviousClicked())
            return;

        // Project name and key are read directly from the raw request parameters rather than
        // through bound fields.
        Map parameters = ActionContext.getParameters();
        String projectName = ParameterUtils.getStringParam(parameters, "CSV_project_name");
        String projectKey = ParameterUtils.getStringParam(parameters, "CSV_project_key");

        Project project = projectManager.getProjectObjByKey(projectKey);
        // In manual mode, a missing project and a project without CREATE_ISSUES get the same "not
        // found" error. The project must also include the Test issue type. The submitted key and
        // name must equal the stored project's exactly, so a name typed differently from the real
        // one yields the "already used" error.
        if (!readFromCsv) {
            if (project != null && permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, UserUtil.getLoggedInUser())) {
                String testIssueTypeId = ravenIssueTypeService.getIssueType(RavenIssueType.TEST).getId();
                if (project.getIssueTypes().stream().noneMatch(it -> it.getId().equals(testIssueTypeId)))
                    addError("project", getText("xray.csvimport.step.projectMapping.wrongProject"));

                if (!project.getKey().equals(projectKey) || !project.getName().equals(projectName))
                    addError("project", getText("jira-importer-plugin.project.key.or.name.already.used"));
            } else {
                this.addError("project", this.getText("common.error.project-notfound"));
            }
        } else if (project != null && !permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, UserUtil.getLoggedInUser())) {
            this.addError("project", this.getText("common.error.project-notfound"));
        }

        // Valid patterns are copied into the config. An invalid one adds an error and leaves the
        // config's previous pattern in place.
        validateDateImportFormat(configBean);
        validateDateTimeImportFormat(configBean);

        // The project is stored on the config even when errors were added above.
        configBean.setProject(projectKey, projectName, null, null);

        // Runs last with the resolved project, which can be null in CSV mode.
        validateRolesToImportRepositoryData(configBean, parameters, project);

    }

    // BooleanUtils accepts values such as "true", "on" or "yes". Mapping is enabled only when the
    // user can both manage and create folders. When that is refused, an error is added and the
    // config's mapping flag is left as it was. An unrequested folder always disables mapping.
    private void validateRolesToImportRepositoryData(CsvImportConfig configBean, Map parameters, Project project) {
        String createFolderRequested = ParameterUtils.getStringParam(parameters, "createFolder");
        if (BooleanUtils.toBoolean(createFolderRequested)) {
            if (testRepositoryPermissionService.canManageFolders(project) && testRepositoryPermissionService.canCreateFolders(project)) {
                configBean.setMappingEnabled(true);
            } else {
                this.addError("createFolder", this.getText("raven.test-repository.error.user-not-allowed"));
            }
        } else {
            configBean.setMappingEnabled(false);
        }
    }

    // Building a SimpleDateFormat serves only to test the pattern; a pattern like "yyyy-MM-dd q"
    // throws IllegalArgumentException for the illegal letter. A blank pattern is skipped and the
    // config keeps its value.
    private void validateDateImportFormat(CsvImportConfig configBean) {
        if (StringUtils.isNotBlank(dateImportFormat)) {
            try {
                new SimpleDateFormat(dateImportFormat);
                configBean.setDatePattern(dateImportFormat);
            } catch (IllegalArgumentException e) {
                LOG.error("Date format not valid!", e);
                addError("dateImportFormat", getText("jira-importer-plugin.csv.misc.page.invalid.date.format", e.getMessage()));
            }
        }
    }

    // Same check as the date pattern, applied to the date-time pattern and its own error field.
    private void validateDateTimeImportFormat(CsvImportConfig configBean) {
        if (StringUtils.isNotBlank(dateTimeImportFormat)) {
            try {
                new SimpleDateFormat(dateTimeImportFormat);
                configBean.setDateTimePattern(dateTimeImportFormat);
            } catch (IllegalArgumentException e) {
                LOG.error("Date time format not valid!", e);
                addError("dateTimeImportFormat", getText("jira-importer-plugin.csv.misc.page.invalid.date.format", e.getMessage()));
            }
        }
    }

    // Keeps projects where the user has CREATE_ISSUES and whose issue types include the Test type,
    // matched by id. The parent uses this list for the project choices.
    @Override
    public Collection<Project> getApplicableProjects() {
        final IssueType testType = ravenIssueTypeService.getIssueType(RavenIssueType.TEST);
        return getProjectsWithAllowedPermissions().stream()
                .filter(p -> p.getIssueTypes().stream()
                        .anyMatch(it -> it.getId().equals(testType.getId())))
                .collect(Collectors.toList());
    }

    private Collection<Project> getProjectsWithAllowedPermissions() {
        return this.permissionManager.getProjects(ProjectPermissions.CREATE_ISSUES, getLoggedInUser());
    }

    // Returned as a string so the form can round-trip the flag through setReadFromCsv.
    public String getReadFromCsv() {
        return Boolean.toString(readFromCsv);
    }
    public void setReadFromCsv(String read) {
        this.readFromCsv = Boolean.parseBoolean(read);
    }

    public String getFormTitle() {
        return getText("jira-importer-plugin.wizard.projectmappings.title");
    }

    public String getDateImportFormat() {
        return dateImportFormat;
    }

    public String getDateTimeImportFormat() {
        return dateTimeImportFormat;
    }

    public void setDateImportFormat(String dateImportFormat) {
        this.dateImportFormat = dateImportFormat;
    }

    public void setDateTimeImportFormat(String dateTimeImportFormat) {
        this.dateTimeImportFormat = dateTimeImportFormat;
    }

    @Nonnull
    public Iterable<String> getRequiredResources() {
        // Web resource the page needs loaded for its project mapping UI.
        return ImmutableList.of("com.atlassian.jira.plugins.jira-importers-plugin:csvProjectMappingsPage");
    }

    // Delegates to the configuration service; used to decide whether the folder option applies.
    public boolean isTestRepositoryEnabled() {
        return ravenConfigurationService.isTestRepositoryEnabled();
    }

}
