/*
 * Drives the project-mapping step of the Zephyr import wizard by reusing the CSV importer's
 * project mapping component. The getters serialize JSON for the current selection and for the
 * suggested projects. On submit, doValidation reads the CSV_project_name and CSV_project_key
 * parameters and checks permissions, the Test issue type and the key/name pair. It then stores the
 * project and three import option flags in the session's ImportContext. Finally it dry-runs issue
 * creation for the Test, Test Execution and, when needed, Test Plan types in the chosen project,
 * collecting every error on the project field.
 */
package com.soldara.raven.zephyrimport.web;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugins.importer.extensions.ImporterController;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.ImportProcessBean;
import com.atlassian.jira.plugins.importer.web.ImporterProcessSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ParameterUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.google.common.collect.ImmutableList;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.zephyrimport.ImportContext;
import com.soldara.raven.zephyrimport.exception.ImportException2;
import com.soldara.raven.zephyrimport.service.ImportHelper;
import com.soldara.raven.zephyrimport.service.ZephyrImporterService;
import com.soldara.raven.csvimport.web.components.ProjectModel;
import com.soldara.raven.csvimport.web.components.ProjectSelectionModel;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;

/**
 * class responsible for validating zephyr project information
 */
public class XrayZephyrImporterProjectPage extends ImporterProcessSupport {
    private static final Logger logger = LoggerFactory.getLogger(XrayZephyrImporterProjectPage.class);
    /**
     * Form field that every validation error raised by this page is attached to.
     */
    private static final String PROJECT_FIELD_NAME = "project";

    private final PermissionService permissionService;
    private final ZephyrImporterService zephyrImporterService;
    private final ImportHelper zephyrIssueCreationService;
    private final transient PermissionManager permissionManager;
    private final transient ProjectManager projectManager;
    private final transient IssueService issueService;
    private final transient RavenIssueTypeService issueTypeService;

    /**
     * Raw form values for the three import options; validate treats any non-blank value as enabled
     * when it copies them into the ImportContext.
     */
    private String mapReqLink;
    private String importCycles;
    private String importAdHocCycles;

    public XrayZephyrImporterProjectPage(final UsageTrackingService usageTrackingService,
                                         final WebInterfaceManager webInterfaceManager,
                                         final PluginAccessor pluginAccessor,
                                         final PermissionManager permissionManager,
                                         final PermissionService permissionService,
                                         final ProjectManager projectManager,
                                         final ZephyrImporterService zephyrImporterService,
                                         final ImportHelper zephyrIssueCreationService,
                                         final IssueService issueService,
                                         final RavenIssueTypeService issueTypeService) {
        super(usageTrackingService, webInterfaceManager, pluginAccessor);

        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.permissionService = permissionService;
        this.zephyrImporterService = zephyrImporterService;
        this.zephyrIssueCreationService = zephyrIssueCreationService;
        this.issueService = issueService;
        this.issueTypeService = issueTypeService;
    }

    /**
     * validating top component rendered for this page
     */
    @Override
    @RuntimeMethodFlag
    protected void doValidation() {
        // Base validation runs first; the page's own checks then add to the same error collection.
        super.doValidation();

        Optional<ImportContext> configBean = getConfigBean();

        // perform validations
        configBean.ifPresent(this::validate);

        // Runs after validate, so the project key it just stored in the context is the one looked
        // up here. A key with no matching Jira project maps to an empty Optional and skips the
        // issue-type checks.
        configBean.map(ImportContext::getExternalProject)
                .map(ExternalProject::getKey)
                .map(projectManager::getProjectObjByKey)
                .ifPresent(project -> validateIssueTypes(configBean.orElse(null), project));
    }

    /**
     * model defining component data for project mapping
     */
    public String getProjectMappingModel() {
        ProjectSelectionModel projectModel = new ProjectSelectionModel();

        Optional<ImportContext> configBean = getConfigBean();

        if (configBean.isPresent()) {
            Optional<ExternalProject> project = Optional.ofNullable(configBean.get().getExternalProject());
            projectModel.setKey(project.map(ExternalProject::getKey).orElse(""));
            projectModel.setSelected(true);
            projectModel.setType(project.map(ExternalProject::getType).orElse(null));
            // The id "CSV" matches the CSV_ prefix of the request parameters that validate reads
            // back on submit.
            projectModel.setId("CSV");
        } else {
            // If we reached here, it indicates an exception
            throw new ImportException2("Could not load Xray ConfigBean");
        }

        // A Jackson serialization failure is rethrown as ImportException2 instead of returning an
        // empty model; getProjectSuggestionsModel does the same.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(projectModel);
        } catch (IOException e) {
            throw new ImportException2(e);
        }
    }

    /**
     * model defining component data for project suggestions
     */
    public String getProjectSuggestionsModel() {
        // Each applicable project is reduced to its id, name and key for the suggestions list.
        List<ProjectModel> projects = getApplicableProjects()
                                       .stream()
                                       .map(project -> new ProjectModel(project.getId(), project.getName(), project.getKey()))
                                       .collect(Collectors.toList());

        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(projects);
        } catch (IOException e) {
            throw new ImportException2(e);
        }
    }

    /**
     * title of the expected page in the import wizard
     */
    public String getFormTitle() {
        return getText("jira-importer-plugin.wizard.projectmappings.title");
    }

    /**
     * resources required by the expected page in the import wizard
     */
    @Nonnull
    public Iterable<String> getRequiredResources() {
        // Loads the CSV importer's project mapping web resources, because this page renders that
        // importer's component.
        return ImmutableList.of("com.atlassian.jira.plugins.jira-importers-plugin:csvProjectMappingsPage");
    }

    public String getMapReqLink() {
        return mapReqLink;
    }

    public void setMapReqLink(String mapReqLink) {
        this.mapReqLink = mapReqLink;
    }

    /**
     * Returns empty when there is no controller, no process bean in the session or a null config
     * bean. A non-null bean is cast directly to ImportContext.
     */
    private Optional<ImportContext> getConfigBean() {
        ImporterController controller = getController();
        if (controller != null) {
            ImportProcessBean importProcessBean = controller.getImportProcessBeanFromSession();
            if (importProcessBean != null) {
                return Optional.ofNullable((ImportContext) importProcessBean.getConfigBean());
            }
        }
        return Optional.empty();
    }

    private void validate(ImportContext configBean) {
        // Returning here also leaves the three option flags in the context unchanged.
        if (isPreviousClicked()) {
            return; //previous clicked - no need for validation
        }

        // Check project data
        Map<?, ?> params = ActionContext.getParameters();
        // This works since we are rendering the same project mapping page as the one used in CSV importer
        String projectName = ParameterUtils.getStringParam(params, "CSV_project_name");
        // The project details are stored only when validateSelectedProjects returns true. A
        // missing Test issue type id is passed on as an empty string.
        String projectKey = ParameterUtils.getStringParam(params, "CSV_project_key");

        // if the validations passed, add the selected projects as the only selected projects in the import context bean
        if (validateSelectedProjects(projectName, projectKey, zephyrImporterService.getTestIssueTypeId().orElse(""))) {
            addSelectedProjectsToBean(configBean, projectName, projectKey);

            // Checked after the details are stored, so a context that still has no external
            // project produces a not-found error.
            if (configBean.getExternalProject() == null) {
                addError(PROJECT_FIELD_NAME, getText("common.error.project-notfound"));
            }
        }

        // The flags are written even when the project checks failed, so they always reflect this
        // submission unless Previous was pressed.
        configBean.setMapReqLinks(StringUtils.isNotBlank(mapReqLink));
        configBean.setImportCycles(StringUtils.isNotBlank(importCycles));
        configBean.setImportAdHocCycles(StringUtils.isNotBlank(importAdHocCycles));
    }


    private void addSelectedProjectsToBean(ImportContext configBean, String projectName, String projectKey) {
        configBean.setProjectDetails(projectKey, projectName, null, null);
    }

    /**
     * Returns false only when a check fails on a project that passed the permission test. A null
     * project, or one lacking permissions, adds no error here and returns true.
     */
    private boolean validateSelectedProjects(String projectName, String projectKey, String testIssueTypeId) {
        Project project = projectManager.getProjectObjByKey(projectKey);

        boolean valid = true;

        if (validateProjectImportPermissions(project)) {
            // The project must offer the Test issue type, matched by the id that
            // ZephyrImporterService reports.
            if (project.getIssueTypes().stream().noneMatch(it -> testIssueTypeId.equals(it.getId()))) {
                addError(PROJECT_FIELD_NAME, getText("xray.csvimport.step.projectMapping.wrongProject"));
                valid = false;
            }

            // The looked-up project's key and name must both equal the submitted values exactly.
            // For example, a submitted name that differs from the project name only in letter case
            // fails.
            if (!project.getKey().equals(projectKey) || !project.getName().equals(projectName)) {
                addError(PROJECT_FIELD_NAME, getText("jira-importer-plugin.project.key.or.name.already.used"));
                valid = false;
            }
        }

        return valid;
    }

    /**
     * All six conditions must hold, and evaluation stops at the first false one. The null check
     * comes first so that no permission call receives a null project.
     */
    private boolean validateProjectImportPermissions(@Nullable Project project) {
        return project != null
                && permissionService.canCreateIssues(project)
                && permissionService.canBrowseProject(project)
                && permissionService.canEditIssues(project)
                && permissionService.canResolveIssues(project)
                && permissionService.hasGlobalPermission();
    }

    /**
     * get all importable projects
     * @return List with all importable projects
     */
    private Collection<Project> getApplicableProjects() {
        // Null entries are dropped before the importability and Zephyr-data filters are applied to
        // each remaining project.
        return getProjectsWithAllowedPermissions().stream()
                .filter(Objects::nonNull)
                .filter(zephyrImporterService::isImportable)
                .filter(zephyrImporterService::hasZephyrData) //it's not relevant to present Jira projects that don't have Zephyr info
                .collect(Collectors.toList());
    }


    /**
     * Starts from the projects where the user can create issues, then applies the full permission
     * check. Collecting to a set drops duplicates and gives no fixed order.
     */
    private Collection<Project> getProjectsWithAllowedPermissions() {
        Collection<Project> projects = permissionManager.getProjects(ProjectPermissions.CREATE_ISSUES, getLoggedInUser()); //only show projects where we have permission to create issues
        return projects.stream()
                .filter(this::validateProjectImportPermissions)
                .collect(Collectors.toSet());
    }

    public String getImportCycles() {
        return importCycles;
    }

    public void setImportCycles(String importCycles) {
        this.importCycles = importCycles;
    }

    public String getImportAdHocCycles() {
        return importAdHocCycles;
    }

    public void setImportAdHocCycles(String importAdHocCycles) {
        this.importAdHocCycles = importAdHocCycles;
    }

    /**
     * Both must be present, because doValidation passes the context through orElse(null).
     */
    private void validateIssueTypes(@Nullable ImportContext configBean, @Nullable Project project) {
        if (configBean == null || project == null) {
            return;
        }

        testMandatoryCustomFieldsValidation(project);
        testExecutionMandatoryCustomFieldsValidation(project);

        // Test and Test Execution are always checked; Test Plan is checked only when plans or ad
        // hoc cycles will be imported, and validate has just set the ad hoc flag.
        if (configBean.isImportTestPlans() || configBean.isImportAdHocCycles()) {
            testPlanMandatoryCustomFieldsValidation(project);
        }
    }

    private void testPlanMandatoryCustomFieldsValidation(@Nonnull Project project) {
        isInvalidIssueCreation(project, RavenIssueType.TESTPLAN);
    }

    private void testExecutionMandatoryCustomFieldsValidation(@Nonnull Project project) {
        isInvalidIssueCreation(project, RavenIssueType.TESTEXECUTION);
    }

    private void testMandatoryCustomFieldsValidation(@Nonnull Project project) {
        isInvalidIssueCreation(project, RavenIssueType.TEST);
    }

    /**
     * Dry-runs issue creation by filling only the minimum parameters and calling validateCreate,
     * which reports problems such as required fields without creating an issue. Each validation
     * error is logged as "key - value" on its own line, while the user sees one generic error
     * naming the issue type. When the user, project id, project key or issue type id is missing,
     * nothing is validated. In that case the same user error is added, and whether each element
     * was present is logged.
     */
    private void isInvalidIssueCreation(@Nonnull Project project, @Nonnull RavenIssueType issueType) {
        Optional<String> reporterName = Optional.ofNullable(UserUtil.getLoggedInUser()).map(ApplicationUser::getName);
        Optional<String> projectKey = Optional.ofNullable(project.getKey());
        Optional<Long> projectId = Optional.ofNullable(project.getId());
        Optional<String> issueTypeId = issueTypeService.safeGetIssueType(issueType)
                .map(IssueConstant::getId);
        String issueTypeName = Optional.of(issueType).map(RavenIssueType::getName).orElse("");

        if (reporterName.isPresent() && projectId.isPresent() && projectKey.isPresent() && issueTypeId.isPresent()) {
            IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
            setMinimumParameters(reporterName.get(), projectKey.get(), projectId.get(), issueTypeId.get(), issueInputParameters);
            IssueService.CreateValidationResult validationResult = issueService.validateCreate(UserUtil.getLoggedInUser(), issueInputParameters);
            if (!validationResult.isValid()) {
                String errorMessages = validationResult.getErrorCollection().getErrors().entrySet().stream()
                        .map(x -> StringUtils.defaultString(x.getKey()) + " - " + StringUtils.defaultString(x.getValue()))
                        .collect(Collectors.joining("\n"));
                logger.error("Unable to create issue {} due to the following reasons:\n{}", issueTypeName, errorMessages);
                addError(PROJECT_FIELD_NAME, getText("xray.zephyrimport.step.intro.failed-issue-creation", issueTypeName));
            }
        } else {
            String errorMessage = "Unable to create issue {} because one or more elements are missing:\n" +
                    "user name is present: {}\n" +
                    "project ID is present: {}\n" +
                    "project Key is present: {}\n" +
                    "issue type ID is present: {}\n";

            logger.error(errorMessage, issueTypeName, reporterName.isPresent(), projectId.isPresent(), projectKey.isPresent(), issueTypeId.isPresent());
            addError(PROJECT_FIELD_NAME, getText("xray.zephyrimport.step.intro.failed-issue-creation", issueTypeName));
        }
    }

    /**
     * Sets the summary, reporter, project and issue type, then adds a priority from ImportHelper
     * when one is found. The project key is used only for that priority lookup.
     */
    private void setMinimumParameters(String reporterName, String projectKey, Long projectId, String issueTypeId, IssueInputParameters issueInputParameters) {
        issueInputParameters.setSummary("Mock summary - 1");
        issueInputParameters.setReporterId(reporterName);
        issueInputParameters.setProjectId(projectId);
        issueInputParameters.setIssueTypeId(issueTypeId);


        zephyrIssueCreationService.findPriorityId(projectKey, logger)
                .ifPresent(issueInputParameters::setPriorityId);
    }
}
