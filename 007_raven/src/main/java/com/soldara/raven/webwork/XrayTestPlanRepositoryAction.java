/*
 * Serves the board page that shows one test plan's test repository, resolving which test plan and
 * project the request refers to and loading the values the page needs. doDefault drives the flow:
 * it sends anonymous users to login, resolves a (test plan, project) pair from the entityKey
 * parameter, the user's last-visited plan or the project's newest plan, then checks the issue
 * type, the repository switch and access. Only after every check passes does it fill the view
 * fields: keys, dynamic-filter data, folder permissions, custom field and issue type ids, and the
 * selected folder path. It then records the plan as last visited and publishes an analytics event.
 * The getters expose those fields to the view, so they hold meaningful values only after a
 * successful doDefault.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.URLCodec;
import com.atlassian.jira.web.action.ActionViewData;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.order.SortOrder;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dynamictestplan.DynamicTestPlanEntry;
import com.soldara.raven.dynamictestplan.DynamicTestPlanManager;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.SidebarRenderer;
import com.soldara.raven.service.TestRepositoryPermissionService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.PluginUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearchResults;
import com.soldara.wrapper.IssueSearcher;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;

/**
 * Handles action parameters for the test plan repository
 *
 */
@SupportedMethods({ 
    RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE
})
public class XrayTestPlanRepositoryAction extends JiraWebActionSupport{

    private static final Logger LOG = LoggerFactory.getLogger(XrayTestPlanRepositoryAction.class);  

    // The custom field ids below are filled from configuration in doDefault; any left unset stay
    // null, because their lookups only assign when a field or issue type is found.
    private String testPlanCustomFieldId; 
    private String testPlanKey;
    private String testPlanSummary;
    private String projectKey;
    private String customFieldTestTypeId;
    private boolean requiresExperimentalDialog2;
    private String testSetTestsCustomFieldId;
    private String testPlanTestsCustomFieldId;
    private String testExecTestsCustomFieldId;
    private String testEnvironmentCustomFieldId;
    private String emptyEnvironmentId;
    private String allEnvironmentId;
    private String testExecTestPlanCustomFieldId;
    private String testIssueTypeId;
    private String testSetIssueTypeId;
    private String testPlanIssueTypeId;
    private String testExecIssueTypeId;
    private String selectedFolderPath;
    private boolean docGenEnabled;
    private boolean canCreateFolders;
    private boolean canMoveEditAllFolders;
    private boolean canMoveEditOwnFolders;
    private boolean canDeleteAllFolders;
    private boolean canDeleteOwnFolders;
    private boolean canMoveIssues;
    private boolean testPlanIsArchived;
    // Set to "-1" when the plan has no dynamic entry; doDefault parses it with Long.valueOf, so it
    // must stay a numeric string.
    private String testPlanFilterId;
    private String testPlanFilterJQL;
    private boolean isDynamicTestPlan;
    private boolean canSeeTestplanTests;
    private String testplanTestFilterCustomFieldId;
 
    private final IssueManager issueManager;
    private final RavenConfigurationService ravenConfigurationService;
    private final PermissionService permissionService;
    private final RavenIssueTypeService ravenIssueTypeService;
    private final RavenUserPreferences ravenUserPreferences;
    private final IssueSearcher issueSearcher;
    private final XrayEventPublisherService publisherService;
    private final TestRepositoryPermissionService testRepositoryPermissionService;
    private final SidebarRenderer sidebarRenderer;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final BeamerCacheService beamerCacheService;
    private final DynamicTestPlanManager dynamicTestPlanManager;
    private final DynamicTestPlanService dynamicTestPlanService;

    // Collaborators are supplied by the plugin container and only stored here; no lookups happen
    // until doDefault runs.
    public XrayTestPlanRepositoryAction(IssueManager issueManager, RavenConfigurationService ravenConfigurationService,
                                        PermissionService permissionService, RavenIssueTypeService ravenIssueTypeService,
                                        RavenUserPreferences ravenUserPreferences, IssueSearcher issueSearcher,
                                        XrayEventPublisherService publisherService,
                                        TestRepositoryPermissionService testRepositoryPermissionService,
                                        SidebarRenderer sidebarRenderer, ArchivableEntityFilter archivableEntityFilter,
                                        BeamerCacheService beamerCacheService,
                                        DynamicTestPlanManager dynamicTestPlanManager,
                                        DynamicTestPlanService dynamicTestPlanService) {
        this.issueManager = issueManager;
        this.ravenConfigurationService = ravenConfigurationService;
        this.permissionService = permissionService;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.ravenUserPreferences = ravenUserPreferences;
        this.issueSearcher = issueSearcher;
        this.publisherService = publisherService;
        this.testRepositoryPermissionService = testRepositoryPermissionService;
        this.sidebarRenderer = sidebarRenderer;
        this.archivableEntityFilter = archivableEntityFilter;
        this.beamerCacheService = beamerCacheService;
        this.dynamicTestPlanManager = dynamicTestPlanManager;
        this.dynamicTestPlanService = dynamicTestPlanService;
    }
    
    @Override
    @RuntimeMethodFlag
    public String doDefault() throws UnsupportedEncodingException {
        // Logged at info level, so every board visit leaves one log line.
        LOG.info("Entered the test plan repository 'default' action");

        // Anonymous users are sent to login with the current path and query as the destination, so
        // after signing in they land on this same board.
        if (getLoggedInUser() == null) {
            String fwdRequestURI = getFWDRequestURI();
            return getRedirect("/login.jsp?permissionViolation=true&os_destination=" + fwdRequestURI);
        }
        
        // Context comes from entityKey first, then falls back to the project's last-visited or
        // newest test plan; null means neither source produced a plan.
        Pair<Issue, Project> context = getContext();
        if (context == null) {
            LOG.debug("No context is defined for test plan board");
            addErrorMessage(getText("raven.testplan-repository.error-no-testplans"));
            return ERROR;
        }

        Issue testPlan = context.getLeft();
        Project project = context.getRight();

        // Checked again here, even though most context sources already filter on type, because the
        // newest-plan fallback relies on the issue type in its query rather than on isTestPlan.
        if(!ravenIssueTypeService.isTestPlan(testPlan)){
            addErrorMessage(getText("general-action-config.error.test-repository-issue-not-testplan"));
            return ERROR;
        }
        
        // The repository must be switched on globally and open to this user in this project; both
        // failures share one message.
        if(!ravenConfigurationService.isTestRepositoryEnabled() || !permissionService.canAccessTestRepository(project)){
            addErrorMessage(getText("general-action-config.error.test-repository-disabled-or-user-not-allowed"));
            return ERROR;
        }
        
        this.projectKey = project.getKey();
        this.testPlanKey = testPlan.getKey();
        this.testPlanSummary = testPlan.getSummary();
        this.docGenEnabled = ravenConfigurationService.isDocumentGeneratorEnabled();
        this.testPlanIsArchived = archivableEntityFilter.isArchived(testPlan);
        // A plan with a stored dynamic entry yields its filter id as text, e.g. filter 10200 gives
        // "10200"; a plan without one gives "-1", which then drives the JQL lookup and the
        // accessibility check below.
        this.testPlanFilterId = dynamicTestPlanManager.findByTestPlanId(testPlan.getId())
                .map(DynamicTestPlanEntry::getFilterId).map(String::valueOf).orElse("-1");
        this.testPlanFilterJQL = dynamicTestPlanManager.findFilterJql(testPlanFilterId).orElse("");
        this.isDynamicTestPlan = dynamicTestPlanService.isDynamicTestPlan(testPlan.getId());
        // Long.valueOf("-1") parses to -1L, so the no-filter case still reaches isFilterAccessible
        // instead of throwing.
        this.canSeeTestplanTests = dynamicTestPlanService.isFilterAccessible(Long.valueOf(testPlanFilterId));

        // These steps only fill view fields and may run in any order among themselves; they run
        // after the checks above so a rejected request leaves them unset.
        setPermissions(testPlan);
        initCustomFields();     
        setSelectedPath();
        loadContextMenuDependencies();
        // Stored only on success, so a later visit without entityKey reopens this plan through
        // getLastTestPlanAccessed.
        setLastTestPlanAccessed(testPlan, project);	
        publisherService.publish(AnalyticsEventType.ENTERED_TEST_PLAN_BOARD);

        return SUCCESS;
    }

    // Exposed to the view as sidebarHtml; the project comes from request parameters or the
    // inherited selected project and may be null.
    @ActionViewData(key = "sidebarHtml")
    public String getSidebarHtml(){
        return sidebarRenderer.renderSidebar(
                "com.soldara.plugins.xray:raven.sidebar.testplan-repository", getProject());
    }

    private void setSelectedPath(){
        // A missing path parameter becomes an empty string rather than null, so the view always
        // gets a string.
        selectedFolderPath = Optional
                .ofNullable(ServletActionContext.getRequest().getParameter("path"))
                .orElse("");
    }

    @Nullable
    private Pair<Issue, Project> getContext(){
        // A selected plan pairs with its own project; only when entityKey yields no usable plan
        // does orElseGet fall back to project-based lookup, which may return null.
        return getTestPlanSelected()
                .map(issue -> Pair.of(issue, issue.getProjectObject()))
                .orElseGet(this::getProjectContext);
    }

    private Pair<Issue, Project> getProjectContext() {
        // For example, entityKey naming a non-plan issue in project ABC fails the selection
        // filter, but getProject still resolves ABC from that issue, and the fallbacks search ABC.
        Project project = getProject();
        if (project == null) {
            LOG.error("Test plan board: Undefined project and test plan key");
            return null;
        }

        // The user's last visited plan in this project wins over the newest created plan.
        Issue lastTestPlanAccessed = getLastTestPlanAccessed(project);
        if (lastTestPlanAccessed != null) {
            return Pair.of(lastTestPlanAccessed, project);
        }

        Issue lastTestPlanCreated = getLastTestPlanCreated(project);
        if (lastTestPlanCreated != null) {
            return Pair.of(lastTestPlanCreated, project);
        }

        return null;
    }
    
    // Returns empty when entityKey is missing, points to no issue, names an issue that is not a
    // test plan, or names an issue the logged-in user cannot browse.
    private Optional<Issue> getTestPlanSelected(){
        String entityKey = getHttpRequest().getParameter("entityKey");
        return Optional.ofNullable(issueManager.getIssueObject(entityKey))
                .filter(ravenIssueTypeService::isTestPlan)
                .filter(issue -> getPermissionManager().hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, getLoggedInUser()))
                .map(issue -> issue);
    }

    @Nullable
    private Issue getLastTestPlanAccessed(Project project) {
        // The stored preference is only an issue key per user and project; it is validated below
        // before use.
        String issueKey = ravenUserPreferences.getLastTestPlanAccessed(UserUtil.getLoggedInUser(), project);
        if (issueKey == null) {
            return null;
        }

        Issue issue = issueManager.getIssueObject(issueKey);
        // The stored key is rejected if the issue no longer exists, now sits in another project or
        // is no longer a test plan; returning null lets getProjectContext try the newest plan
        // instead.
        if (issue == null || !project.equals(issue.getProjectObject()) || !ravenIssueTypeService.isTestPlan(issue)) {
            LOG.error("Invalid Test Plan issue key {}", issueKey);
            return null;
        }

        return issue;
    }

    private void setPermissions(Issue testPlan){
        // Each flag is resolved against the plan's own project, which matches the context project
        // in every path through getContext.
        canCreateFolders = testRepositoryPermissionService.canCreateFolders(testPlan.getProjectObject());
        canMoveEditAllFolders = testRepositoryPermissionService.canMoveEditAllFolders(testPlan.getProjectObject());
        canMoveEditOwnFolders = testRepositoryPermissionService.canMoveEditOwnFolders(testPlan.getProjectObject());
        canDeleteAllFolders = testRepositoryPermissionService.canDeleteAllFolders(testPlan.getProjectObject());
        canDeleteOwnFolders = testRepositoryPermissionService.canDeleteOwnFolders(testPlan.getProjectObject());
        canMoveIssues = testRepositoryPermissionService.canMoveIssues(testPlan.getProjectObject());
    }
    
    @Nullable
    private Issue getLastTestPlanCreated(Project project){
        try {
            JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder();
            // Builds a JQL query for issues of the test plan type in this project, ordered newest
            // first.
            jqlQueryBuilder.where()
                    .project(project.getKey())
                    .and()
                    .issueType(ravenIssueTypeService.getIssueType(RavenIssueType.TESTPLAN).getId());
            jqlQueryBuilder.orderBy().createdDate(SortOrder.DESC);
            
            // The page-aligned filter starting at 0 with size 1 fetches at most one result: the
            // newest plan the user can see.
            IssueSearchResults searchResults = issueSearcher.search(jqlQueryBuilder.buildQuery(), 
                    UserUtil.getLoggedInUser(), PagerFilter.newPageAlignedFilter(0, 1));
            if(searchResults.isEmpty())
                return null;
            
            Issue testPlan = searchResults.getResults().get(0);
            // The project is compared again on the result; a mismatch yields null as if nothing
            // was found.
            return project.equals(testPlan.getProjectObject()) ? testPlan: null;
        } catch (SearchException e) {
            // A search failure is logged and treated the same as finding no plan.
            LOG.error("Error searching for latest test plan issue", e);
        }
        
        return null;
    }
    
    @Nullable
    private Project getProject(){
        // Request parameters take precedence; only when they yield no project does the inherited
        // selected project apply.
        return Optional.ofNullable(getProjectByParameter()).orElseGet(this::getSelectedProject);
    }

    @Nullable
    private Project getProjectByParameter() {
        // entityKey takes precedence over the other two parameters even when it names no issue:
        // that case returns null immediately and skips selectedProjectKey and projectKey.
        if(getHttpRequest().getParameter("entityKey") != null){
            Issue issue = issueManager.getIssueObject(getHttpRequest().getParameter("entityKey"));
            return issue != null ? issue.getProjectObject() : null;
        }
        
        // selectedProjectKey is consulted before projectKey, so when both are sent the former
        // wins.
        if(getHttpRequest().getParameter("selectedProjectKey") != null){
            String projectKey = getHttpRequest().getParameter("selectedProjectKey");
            return getProjectManager().getProjectObjByKey(projectKey);
        }
        
        if(getHttpRequest().getParameter("projectKey") != null){
            String projectKey = getHttpRequest().getParameter("projectKey");
            return getProjectManager().getProjectObjByKey(projectKey);
        }
        
        return null;
    }
    
    private void setLastTestPlanAccessed(Issue testPlan, Project project){
        ravenUserPreferences.setLastTestPlanAccessed(UserUtil.getLoggedInUser(), project, testPlan);
    }
    
    private String getFWDRequestURI() throws UnsupportedEncodingException {
        // Rebuilds the relative request path with its query string, e.g. "/secure/Board.jspa" plus
        // "entityKey=ABC-1", then URL-encodes the whole so it survives as one os_destination
        // value.
        String fwdRequestURI = request.getServletPath();
        if (request.getQueryString() != null)
            fwdRequestURI += "?" + request.getQueryString();

        return URLCodec.encode(fwdRequestURI);
    }
    
    private void initCustomFields(){
        // The stored ids carry a "customfield_" prefix that is stripped here, e.g.
        // "customfield_10100" becomes "10100"; the ids set in loadContextMenuDependencies keep
        // their full form.
        this.customFieldTestTypeId = CustomFieldUtil.getStoredCustomFieldId(CustomFieldKey.TEST_TYPE).replace("customfield_", "");
        this.testPlanCustomFieldId = CustomFieldUtil.getStoredCustomFieldId(CustomFieldKey.TEST_TESTPLAN).replace("customfield_", "");
    }
    
    private void loadContextMenuDependencies(){
        // Each lookup assigns only when the field or issue type exists, so a missing one leaves
        // its getter returning null rather than failing the page.
        Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TESTSET_TEST)).ifPresent(
                customField -> testSetTestsCustomFieldId = customField.getId()
        );
        
        Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TESTPLAN_TEST)).ifPresent(
            customField -> testPlanTestsCustomFieldId = customField.getId()
        );
        
        Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_TESTS)).ifPresent(
            customField -> testExecTestsCustomFieldId = customField.getId()
        );
        
        Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS)).ifPresent(
                customField -> testEnvironmentCustomFieldId = customField.getId()
        );
        
        Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN)).ifPresent(
                customField -> testExecTestPlanCustomFieldId = customField.getId()
        );

        Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN_FILTER)).ifPresent(
                customField -> testplanTestFilterCustomFieldId = customField.getId()
        );

        Optional.ofNullable(ravenIssueTypeService.getIssueType(RavenIssueType.TEST)).ifPresent(
                issueType -> testIssueTypeId = issueType.getId()
        );
        
        Optional.ofNullable(ravenIssueTypeService.getIssueType(RavenIssueType.TESTSET)).ifPresent(
                issueType -> testSetIssueTypeId = issueType.getId()
        );
        
        Optional.ofNullable(ravenIssueTypeService.getIssueType(RavenIssueType.TESTPLAN)).ifPresent(
                issueType -> testPlanIssueTypeId = issueType.getId()
        );
        
        Optional.ofNullable(ravenIssueTypeService.getIssueType(RavenIssueType.TESTEXECUTION)).ifPresent(
                issueType -> testExecIssueTypeId = issueType.getId()
        );
        
        // Unlike the ids above, these two are fixed values that do not depend on configuration.
        allEnvironmentId = "-1";
        emptyEnvironmentId = "__NULL__";
    }

    // Uses testPlanKey, which doDefault sets but request binding can also set; a null key or
    // unknown issue yields an empty list.
    public List<String> getFixVersions() {
        List<String> resp = new ArrayList<>(); 
        
        if (getTestPlanKey() != null) {
            Issue testPlan = this.issueManager.getIssueObject(getTestPlanKey());
            
            if (testPlan != null) {
                // Each fix version becomes a JSON object string, one per version, in the order the
                // issue returns them.
                resp = testPlan.getFixVersions()
                        .stream()
                        .map(this::getJsonStringFromVersion)
                        .collect(Collectors.toList());
            }
        }
        
        return resp;
    }
    
    @NotNull
    private String getJsonStringFromVersion(Version version){
        // The name is JSON-escaped but the numeric id is written bare, e.g. name R"1" with id 10
        // gives { "name":"R\"1\"", "id": 10}.
        return "{ \"name\":\"" + StringEscapeUtils.escapeJson(version.getName()) + "\", \"id\": " + version.getId() + "}";
    }
 
    public String getTestPlanKey() {
        return testPlanKey;
    }

    // Public setters let the web framework bind request parameters of the same name; doDefault
    // overwrites projectKey and testPlanKey after its checks pass.
    public void setTestPlanKey(String testPlanKey) {
        this.testPlanKey = testPlanKey;
    }

    public String getTestPlanSummary() {
        return testPlanSummary;
    }
    
    public boolean getRequiresExperimentalDialog2() {
        BuildUtilsInfoImpl buildUtilsInfoImpl = new BuildUtilsInfoImpl();
        buildUtilsInfoImpl.getVersion();
        // Recomputed from PluginUtil on every read and cached into the field, so a value given
        // through the setter lasts only until the next get.
        requiresExperimentalDialog2 = PluginUtil.requiresExperimentalDialog2();
        return requiresExperimentalDialog2;
    }

    public void setRequiresExperimentalDialog2(boolean requiresExperimentalDialog2) {
        this.requiresExperimentalDialog2 = requiresExperimentalDialog2;
    }
    
    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }
    
    public String getTestSetTestsCustomFieldId() {
        return testSetTestsCustomFieldId;
    }

    public void setTestSetTestsCustomFieldId(String testSetTestsCustomFieldId) {
        this.testSetTestsCustomFieldId = testSetTestsCustomFieldId;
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

    public String getTestIssueTypeId() {
        return testIssueTypeId;
    }

    public void setTestIssueTypeId(String testIssueTypeId) {
        this.testIssueTypeId = testIssueTypeId;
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

    public String getCustomFieldTestTypeId() {
        return customFieldTestTypeId;
    }

    public void setCustomFieldTestTypeId(String customFieldTestTypeId) {
        this.customFieldTestTypeId = customFieldTestTypeId;
    }
    
    public String getTestPlanCustomFieldId() {
        return testPlanCustomFieldId;
    }

    public void setTestPlanCustomFieldId(String testPlanCustomFieldId) {
        this.testPlanCustomFieldId = testPlanCustomFieldId;
    }

    public String getTestEnvironmentCustomFieldId() {
        return testEnvironmentCustomFieldId;
    }

    public void setTestEnvironmentCustomFieldId(String testEnvironmentCustomFieldId) {
        this.testEnvironmentCustomFieldId = testEnvironmentCustomFieldId;
    }
    
    public String getEmptyEnvironmentId() {
        return emptyEnvironmentId;
    }

    public void setEmptyEnvironmentId(String emptyEnvironmentId) {
        this.emptyEnvironmentId = emptyEnvironmentId;
    }

    public String getAllEnvironmentId() {
        return allEnvironmentId;
    }

    public void setAllEnvironmentId(String allEnvironmentId) {
        this.allEnvironmentId = allEnvironmentId;
    }
    
    public String getTestExecTestPlanCustomFieldId() {
        return testExecTestPlanCustomFieldId;
    }

    public void setTestExecTestPlanCustomFieldId(String testExecTestPlanCustomFieldId) {
        this.testExecTestPlanCustomFieldId = testExecTestPlanCustomFieldId;
    }
    
    public String getSelectedFolderPath() {
        return selectedFolderPath;
    }

    public void setSelectedFolderPath(String selectedFolderPath) {
        this.selectedFolderPath = selectedFolderPath;
    }

    // Reflects the document generator switch as read during doDefault, not at render time.
    public boolean getDocGenEnabled() {
        return docGenEnabled;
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

    // Read from the archiving filter during doDefault; the view gets false if doDefault stopped
    // early.
    public boolean isTestPlanIsArchived() {
        return testPlanIsArchived;
    }

    public void setTestPlanIsArchived(boolean testPlanIsArchived) {
        this.testPlanIsArchived = testPlanIsArchived;
    }

    public String getTestPlanFilterId() {
        return testPlanFilterId;
    }

    public void setTestPlanFilterId(String testPlanFilterId) {
        this.testPlanFilterId = testPlanFilterId;
    }

    public String getTestPlanFilterJQL() {
        return testPlanFilterJQL;
    }

    public void setTestPlanFilterJQL(String testPlanFilterJQL) {
        this.testPlanFilterJQL = testPlanFilterJQL;
    }

    // Named with a get prefix and exposed as isDynamicTestPlan, matching the field name rather
    // than the is-style getters above.
    public boolean getIsDynamicTestPlan() {
        return isDynamicTestPlan;
    }

    public void setIsDynamicTestPlan(boolean isDynamicTestPlan) {
        this.isDynamicTestPlan = isDynamicTestPlan;
    }

    // True only when the dynamic plan's filter, or the -1 placeholder, was judged accessible
    // during doDefault.
    public boolean isCanSeeTestplanTests() {
        return canSeeTestplanTests;
    }

    public void setCanSeeTestplanTests(boolean canSeeTestplanTests) {
        this.canSeeTestplanTests = canSeeTestplanTests;
    }

    public BeamerXrayDto getBeamerConfiguration() {
        // Fetched from the cache service on every call, always for the test plan page, independent
        // of any doDefault state.
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Test_Plan);
    }
}
