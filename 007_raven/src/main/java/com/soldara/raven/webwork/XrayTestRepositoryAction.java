/*
 * Serves a project's test repository page as a Jira web action. doDefault first sends anonymous
 * users to the login page. It then resolves the project from the request, checks that the feature
 * is enabled, that the user may browse the project and that the project offers the Test issue
 * type. On success it fills the fields with custom field ids, issue type ids, the selected folder
 * path and folder permission flags, then publishes an analytics event. The view reads those fields
 * through the getters, so their values mean something only after doDefault has passed all checks;
 * the sidebar and the Beamer configuration are computed on every call instead.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.URLCodec;
import com.atlassian.jira.web.action.ActionViewData;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.SidebarRenderer;
import com.soldara.raven.service.TestRepositoryPermissionService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.PluginUtil;

import java.io.UnsupportedEncodingException;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;

/**
 * The action accepts GET, POST and DELETE requests; doDefault is the entry point that loads the
 * page state.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE })
public class XrayTestRepositoryAction extends JiraWebActionSupport {

   private static final Logger LOG = LoggerFactory.getLogger(XrayTestRepositoryAction.class);

   private static final long serialVersionUID = -9004588121783803410L;

   // The project identity fields stay at 0 or null until doDefault resolves a project.
   private long projectId;
   private String projectKey;
   private String projectName;
   // Holds only the numeric part of the stored id, so "customfield_10100" becomes "10100"; it is
   // the empty string when no id is stored.
   private String customFieldTestTypeId;
   private boolean requiresExperimentalDialog2;
   // Ids of the test-linking custom fields; each stays null when its field cannot be found.
   private String testSetTestsCustomFieldId;
   private String testPlanTestsCustomFieldId;
   private String testExecTestsCustomFieldId;

   // Ids of the issue types; each stays null when the service returns no issue type.
   private String testIssueTypeId;
   private String testSetIssueTypeId;
   private String testPlanIssueTypeId;
   private String testExecIssueTypeId;

   // Set from the "path" request parameter, or "" when that parameter is absent.
   private String selectedFolderPath;
   // All permission flags default to false and are computed only once every check in doDefault has
   // passed.
   private boolean canCreateFolders;
   private boolean canMoveEditAllFolders;
   private boolean canMoveEditOwnFolders;
   private boolean canDeleteAllFolders;
   private boolean canDeleteOwnFolders;
   private boolean canMoveIssues;

   private String testPlanFilterCustomFieldId;

   private final ProjectManager projectManager;
   private final RavenIssueTypeService issueTypeService;
   private final RavenConfigurationService ravenConfigurationService;
   private final XrayEventPublisherService publisherService;
   private final TestRepositoryPermissionService testRepositoryPermissionService;
   private final SidebarRenderer sidebarRenderer;
   private final BeamerCacheService beamerCacheService;

   // Every collaborator is supplied through the constructor and kept in a final field.
   public XrayTestRepositoryAction(ProjectManager projectManager, RavenIssueTypeService issueTypeService, RavenConfigurationService ravenConfigurationService, XrayEventPublisherService publisherService, TestRepositoryPermissionService testRepositoryPermissionService, SidebarRenderer sidebarRenderer, BeamerCacheService beamerCacheService) {
      this.projectManager = projectManager;
      this.issueTypeService = issueTypeService;
      this.ravenConfigurationService = ravenConfigurationService;
      this.publisherService = publisherService;
      this.testRepositoryPermissionService = testRepositoryPermissionService;
      this.sidebarRenderer = sidebarRenderer;
      this.beamerCacheService = beamerCacheService;
   }

   @Override
   @RuntimeMethodFlag
   public String doDefault() throws UnsupportedEncodingException {
      LOG.info("Entered the test repository 'default' action");
      // The login check runs before project resolution. The current URI is passed as
      // os_destination, so after logging in the user returns to this same page with its query.
      if (getLoggedInUser() == null) {
         final String fwdRequestURI = getFWDRequestURI();
         return getRedirect("/login.jsp?permissionViolation=true&os_destination=" + fwdRequestURI);
      }

      final Project project = getProject();
      // A missing project yields the "error" result with only a log entry and no user-facing
      // message.
      if (project == null) {
         LOG.error("Project is not defined");
         return "error";
      }

      // These fields are set before the enablement check, so they hold values even when that check
      // fails.
      this.projectId = project.getId();
      this.projectName = project.getName();
      this.projectKey = project.getKey();

      // The three conditions short-circuit from left to right. Any failure gives the same message,
      // so the error does not say whether the feature is disabled, browsing is denied or the Test
      // issue type is absent.
      if (!ravenConfigurationService.isEnabled() || !testRepositoryPermissionService.canBrowseProject(project) || !hasIssueType(project, RavenIssueType.TEST)) {
         addErrorMessage(getText("general-action-config.error.test-repository-disabled-or-user-not-allowed"));
         return "error";
      }

      // These steps run only on the success path, so the analytics event is published only when
      // the page actually renders.
      loadContextMenuDependencies();
      initCustomFields();
      setSelectedPath();
      setPermissions(project);
      publisherService.publish(AnalyticsEventType.ENTERED_TEST_REPOSITORY);
      return "success";
   }

   // Exposed to the view under the key "sidebarHtml". Each call renders again and resolves the
   // project again from the current request.
   @ActionViewData(key = "sidebarHtml")
   public String getSidebarHtml() {
      return sidebarRenderer.renderSidebar("com.soldara.plugins.xray:raven.sidebar.test-repository", getProject());
   }

   private void setSelectedPath() {
      this.selectedFolderPath = Optional.ofNullable(ServletActionContext.getRequest().getParameter("path"))
              .orElse("");
   }

   // An "entityKey" parameter is looked up by current project key. An unknown key, or no parameter
   // at all, falls back to getSelectedProject, and the result can still be null.
   @Nullable
   private Project getProject() {
      final String projectKey = getHttpRequest().getParameter("entityKey");
      if (projectKey != null) {
         Project project = projectManager.getProjectByCurrentKey(projectKey);
         if (project == null) {
            project = getSelectedProject();
         }
         return project;
      } else {
         return getSelectedProject();
      }
   }

   // Makes six separate permission-service calls, one per flag, all against the same project.
   private void setPermissions(Project project) {
      this.canCreateFolders = testRepositoryPermissionService.canCreateFolders(project);
      this.canMoveEditAllFolders = testRepositoryPermissionService.canMoveEditAllFolders(project);
      this.canMoveEditOwnFolders = testRepositoryPermissionService.canMoveEditOwnFolders(project);
      this.canDeleteAllFolders = testRepositoryPermissionService.canDeleteAllFolders(project);
      this.canDeleteOwnFolders = testRepositoryPermissionService.canDeleteOwnFolders(project);
      this.canMoveIssues = testRepositoryPermissionService.canMoveIssues(project);
   }

   // Returns true only when the project's issue type collection contains the issue type that the
   // service resolves for the given enum value.
   private boolean hasIssueType(Project project, RavenIssueType issueType) {
      return project.getIssueTypes().contains(issueTypeService.getIssueType(issueType));
   }

   // Builds the servlet path plus any query string, for example "/path?entityKey=ABC". It then
   // URL-encodes the result so that its "?", "=" and "&" do not split the outer login URL's
   // parameters.
   private String getFWDRequestURI() throws UnsupportedEncodingException {
      String fwdRequestURI = request.getServletPath();
      if (request.getQueryString() != null) {
         fwdRequestURI += "?" + request.getQueryString();
      }
      return URLCodec.encode(fwdRequestURI);
   }

   private void initCustomFields() {
      final String testTypeId = CustomFieldUtil.getStoredCustomFieldId(CustomFieldKey.TEST_TYPE);
      // Stripping the prefix turns the full field id into its numeric suffix, whereas a null
      // stored id becomes "".
      this.customFieldTestTypeId = testTypeId != null ? testTypeId.replace("customfield_", "") : "";

      // Unlike the test type id, this keeps the stored id unchanged, and it can be null.
      this.testPlanFilterCustomFieldId = CustomFieldUtil.getStoredCustomFieldId(CustomFieldKey.TEST_PLAN_FILTER);
   }

   // Each lookup is independent, so a missing custom field or issue type leaves only its own field
   // untouched (null on a fresh action) and does not stop the others.
   private void loadContextMenuDependencies() {
      Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TESTSET_TEST))
              .ifPresent(cf -> testSetTestsCustomFieldId = cf.getId());

      Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TESTPLAN_TEST))
              .ifPresent(cf -> testPlanTestsCustomFieldId = cf.getId());

      Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_TESTS))
              .ifPresent(cf -> testExecTestsCustomFieldId = cf.getId());

      Optional.ofNullable(issueTypeService.getIssueType(RavenIssueType.TEST))
              .ifPresent(type -> testIssueTypeId = type.getId());

      Optional.ofNullable(issueTypeService.getIssueType(RavenIssueType.TESTSET))
              .ifPresent(type -> testSetIssueTypeId = type.getId());

      Optional.ofNullable(issueTypeService.getIssueType(RavenIssueType.TESTPLAN))
              .ifPresent(type -> testPlanIssueTypeId = type.getId());

      Optional.ofNullable(issueTypeService.getIssueType(RavenIssueType.TESTEXECUTION))
              .ifPresent(type -> testExecIssueTypeId = type.getId());
   }

   // Plain bean accessors for the view. On the success path doDefault overwrites the project
   // fields, the test type and plan filter ids, the folder path and the permission flags. It
   // overwrites the link and issue type ids only when they are found, so values set earlier
   // through setters survive only in those cases.
   public String getProjectKey() {
      return projectKey;
   }

   public void setProjectKey(String projectKey) {
      this.projectKey = projectKey;
   }

   public String getProjectName() {
      return projectName;
   }

   public void setProjectName(String projectName) {
      this.projectName = projectName;
   }

   // Recomputes the value from PluginUtil on every call and overwrites the field, so a value set
   // through the setter is replaced the next time this getter runs.
   public boolean getRequiresExperimentalDialog2() {
      String jiraVersion = (new BuildUtilsInfoImpl()).getVersion();
      requiresExperimentalDialog2 = PluginUtil.requiresExperimentalDialog2();

      return requiresExperimentalDialog2;
   }

   public void setRequiresExperimentalDialog2(boolean requiresExperimentalDialog2) {
      this.requiresExperimentalDialog2 = requiresExperimentalDialog2;
   }

   public String getTestSetTestsCustomFieldId() {
      return testSetTestsCustomFieldId;
   }

   public void setTestSetTestsCustomFieldId(String testSetTestsCustomFieldId) {
      this.testSetTestsCustomFieldId = testSetTestsCustomFieldId;
   }

   public String getCustomFieldTestTypeId() {
      return customFieldTestTypeId;
   }

   public void setCustomFieldTestTypeId(String customFieldTestTypeId) {
      this.customFieldTestTypeId = customFieldTestTypeId;
   }

   public String getTestPlanTestsCustomFieldId() {
      return testPlanTestsCustomFieldId;
   }

   public void setTestPlanTestsCustomFieldId(String testPlanTestsCustomFieldId) {
      this.testPlanTestsCustomFieldId = testPlanTestsCustomFieldId;
   }

   public String getTestExecTestsCustomFieldId() {
      return testExecTestsCustomFieldId;
   }

   public void setTestExecTestsCustomFieldId(String testExecTestsCustomFieldId) {
      this.testExecTestsCustomFieldId = testExecTestsCustomFieldId;
   }

   public String getTestSetIssueTypeId() {
      return testSetIssueTypeId;
   }

   public void setTestSetIssueTypeId(String testSetIssueTypeId) {
      this.testSetIssueTypeId = testSetIssueTypeId;
   }

   public String getTestPlanIssueTypeId() {
      return testPlanIssueTypeId;
   }

   public void setTestPlanIssueTypeId(String testPlanIssueTypeId) {
      this.testPlanIssueTypeId = testPlanIssueTypeId;
   }

   public String getTestExecIssueTypeId() {
      return testExecIssueTypeId;
   }

   public void setTestExecIssueTypeId(String testExecIssueTypeId) {
      this.testExecIssueTypeId = testExecIssueTypeId;
   }

   public String getTestIssueTypeId() {
      return testIssueTypeId;
   }

   public void setTestIssueTypeId(String testIssueTypeId) {
      this.testIssueTypeId = testIssueTypeId;
   }

   public long getProjectId() {
      return projectId;
   }

   public void setProjectId(long projectId) {
      this.projectId = projectId;
   }

   public String getSelectedFolderPath() {
      return selectedFolderPath;
   }

   public void setSelectedFolderPath(String selectedFolderPath) {
      this.selectedFolderPath = selectedFolderPath;
   }

   public boolean isCanCreateFolders() {
      return canCreateFolders;
   }

   public void setCanCreateFolders(boolean canCreateFolders) {
      this.canCreateFolders = canCreateFolders;
   }

   public boolean isCanMoveEditAllFolders() {
      return canMoveEditAllFolders;
   }

   public void setCanMoveEditAllFolders(boolean canMoveEditAllFolders) {
      this.canMoveEditAllFolders = canMoveEditAllFolders;
   }

   public boolean isCanMoveEditOwnFolders() {
      return canMoveEditOwnFolders;
   }

   public void setCanMoveEditOwnFolders(boolean canMoveEditOwnFolders) {
      this.canMoveEditOwnFolders = canMoveEditOwnFolders;
   }

   public boolean isCanDeleteAllFolders() {
      return canDeleteAllFolders;
   }

   public void setCanDeleteAllFolders(boolean canDeleteAllFolders) {
      this.canDeleteAllFolders = canDeleteAllFolders;
   }

   public boolean isCanDeleteOwnFolders() {
      return canDeleteOwnFolders;
   }

   public void setCanDeleteOwnFolders(boolean canDeleteOwnFolders) {
      this.canDeleteOwnFolders = canDeleteOwnFolders;
   }

   public boolean isCanMoveIssues() {
      return canMoveIssues;
   }

   public void setCanMoveIssues(boolean canMoveIssues) {
      this.canMoveIssues = canMoveIssues;
   }

   public String getTestPlanFilterCustomFieldId() {
      return testPlanFilterCustomFieldId;
   }

   public void setTestPlanFilterCustomFieldId(String testPlanFilterCustomFieldId) {
      this.testPlanFilterCustomFieldId = testPlanFilterCustomFieldId;
   }

   // Fetches the cached configuration for the Test_Repository page on every call and does not keep
   // it in a field.
   public BeamerXrayDto getBeamerConfiguration() {
      return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Test_Repository);
   }
}
