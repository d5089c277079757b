package com.soldara.raven;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.startup.InMemoryChangeHistoryManager;
import com.atlassian.jira.startup.InMemoryWebPanel;
import com.atlassian.jira.startup.InMemoryWorkflowManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.Validator;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.searchers.teststatus.ParsedStatusValue;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.requirement.RequirementStatusManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementProjectMappingManager;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.servlet.filter.IssueLinksInterceptor;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.RavenProperties;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import webwork.action.ActionContext;

import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The host modules of the descriptor on the stand-in host (needs the PostgreSQL of .ci/run), each used as the host
 * uses it: an issue view web panel, the issue tab and a project tab rendered into their views, the workflow validator
 * called on a transition, the Test Run Status searcher's indexer, and, over HTTP, the issue links filter before the
 * host's link dialog and a report servlet.
 */
public class RavenHostModulesJobTest {

    private static final String PROJECT_KEY = "HOST";
    /** The transition of the default workflow to its second status (In Progress). */
    private static final int START_PROGRESS = 21;
    private static int port;

    @ClassRule
    public static final RavenTestHost host = new RavenTestHost(PROJECT_KEY, "Host modules", "hostuser", "Host User", "hostuser@example.com",
                ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES,
                ProjectPermissions.LINK_ISSUES, ProjectPermissions.ADMINISTER_PROJECTS);

    @Before
    public void logIn() {
        host.logIn(host.tester);
    }

    @Test
    public void theTestDetailsPanelOfATestRendersItsTestTypeAndSteps() {
        Issue test = host.createManualTest("Log in", "Open the login page", "Enter the password");
        InMemoryWebPanel panel = (InMemoryWebPanel) host.launcher.getModule("raven-test-details-panel");
        Map<String, Object> page = issuePage(test);

        assertTrue(panel.shouldDisplay(page));
        String html = panel.getHtml(page);
        assertTrue(html, html.contains("<dd class=\"raven-test-type\">Manual</dd>"));
        assertTrue(html, html.contains("Open the login page") && html.contains("Enter the password"));
        assertFalse(panel.shouldDisplay(issuePage(host.createIssue(RavenIssueType.TESTSET, "Login tests"))));
    }

    @Test
    public void theRequirementCoveragePanelIsHiddenOnARequirementInAStatusSetNotToShowIt() {
        Issue requirement = host.createIssue(host.requirementIssueTypeId("Story"), "Customers can pay by card");
        InMemoryWebPanel panel = (InMemoryWebPanel) host.launcher.getModule("raven-requirement-coverage-panel");
        RequirementProjectMappingManager projects = host.bean(RequirementProjectMappingManager.class);
        RavenConfigurationService configuration = host.bean(RavenConfigurationService.class);
        projects.addProjects(List.of(host.project));
        try {
            assertTrue(panel.shouldDisplay(issuePage(requirement)));
            configuration.saveIgnoredRequirementStatusIds(requirement.getStatusId());
            assertFalse(panel.shouldDisplay(issuePage(requirement)));
        } finally {
            configuration.saveIgnoredRequirementStatusIds("");
            projects.removeProjectKeys(List.of(host.project.getKey()));
        }
    }

    @Test
    public void theTestSetTestsPanelListsTheKeyAndSummaryOfItsTests() {
        Issue test = host.createGenericTest("Pay by card");
        Issue testSet = host.createIssue(RavenIssueType.TESTSET, "Payments");
        assertEquals(1, host.bean(RavenIssueLinkService.class).removeLinks(testSet, List.of(test)).size());

        String html = ((InMemoryWebPanel) host.launcher.getModule("raven-testset-tests-panel")).getHtml(issuePage(testSet));
        assertTrue(html, html.contains("<li>" + test.getKey() + " Pay by card</li>"));
    }

    @Test
    public void theTestsPanelOfATestExecutionSaysInWordsWhyNoBuildCanBeTriggered() {
        Issue execution = host.createIssue(RavenIssueType.TESTEXECUTION, "Nightly run");
        InMemoryWebPanel panel = (InMemoryWebPanel) host.launcher.getModule("raven-testexec-tests-panel");
        String html = panel.getHtml(issuePage(execution));
        // the stand-in host has no enterprise plug-in
        assertTrue(html, html.contains("<p>A build cannot be triggered without Raven Enterprise.</p>"));
    }

    @Test
    public void theTestHistoryTabListsTheChangesOfATestUnderItsVersion() {
        Issue test = host.createManualTest("Reset a password", "Ask for a reset mail");
        AbstractIssueTabPanel3 tab = (AbstractIssueTabPanel3) host.launcher.getModule("raven-test-version-history-tabpanel");
        // one version and no enterprise plug-in: the host shows no history tab
        assertFalse(tab.showPanel(new ShowPanelRequest(test, host.tester)));

        // a change of the steps in the host's history
        ((InMemoryChangeHistoryManager) ComponentAccessor.getComponent(ChangeHistoryManager.class)).addChangeGroup(test, host.tester,
                List.of(new ChangeItemBean("custom", CustomFieldKey.MANUAL_TEST_STEPS.getLabel(), null, "Ask for a reset mail", null,
                        "Ask for a reset link")));
        String html = tab.getActions(new GetActionsRequest(test, host.tester)).stream().map(IssueAction::getHtml)
                .collect(Collectors.joining());
        String version = host.bean(TestVersionManager.class).getTestVersionsByIssueId(test.getId()).get(0).getName();
        assertTrue(html, html.contains("data-issue-key=\"" + test.getKey() + "\"") && html.contains("raven-created"));
        assertTrue(html, html.contains("<p class=\"raven-version\">" + version + "</p>")
                && html.contains("Manual Test Steps: Ask for a reset mail &rarr; Ask for a reset link"));
    }

    @Test
    public void theTestsProjectTabRendersTheAddressOfTheProjectsTestsWhichListsThem() throws Exception {
        Issue test = host.createGenericTest("Search a product");
        AbstractProjectTabPanel tab = (AbstractProjectTabPanel) host.launcher.getModule("raven-tests-project-tabpanel");
        BrowseContext browse = browse(host.project, host.tester);

        assertTrue(tab.showPanel(browse));
        String html = tab.getHtml(browse);
        String address = html.replaceAll("(?s).*data-tests=\"([^\"]*)\".*", "$1");
        assertTrue(html, address.startsWith("/rest/raven/1.0/project/" + PROJECT_KEY + "/test?analysisVersion="));
        // the tab's table asks for its first page
        HttpURLConnection connection = request(address + "&iDisplayStart=0&iDisplayLength=10");
        String tests = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(200, connection.getResponseCode());
        assertTrue(tests, tests.contains(test.getKey()));
    }

    @Test
    public void aLinkMadeThroughTheLinkDialogRecalculatesTheStatusOfTheRequirementItTests() throws Exception {
        Issue requirement = host.createIssue(host.requirementIssueTypeId("Story"), "Invoices are printed");
        Issue test = host.createGenericTest("Print the invoice");
        String testsLink = host.bean(RavenConfigurationService.class).getTestsLinkTypeName().orElseThrow(AssertionError::new);
        IssueLinkType tests = ComponentAccessor.getComponent(IssueLinkTypeManager.class).getIssueLinkTypesByName(testsLink).iterator().next();
        // the host's link dialog action links them; the filter before it sees the request
        host.linkTestToRequirement(test, requirement);
        RequirementStatusManager statuses = host.bean(RequirementStatusManager.class);
        long before = statuses.getStorageValue(requirement).getTimestamp();
        Thread.sleep(5);

        HttpURLConnection connection = request("/secure/LinkJiraIssue.jspa");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(("id=" + test.getId() + "&linkDesc=" + URLEncoder.encode(tests.getOutward(), StandardCharsets.UTF_8)
                + "&issueKeys=" + requirement.getKey()).getBytes(StandardCharsets.UTF_8));
        connection.getResponseCode();

        assertTrue(statuses.getStorageValue(requirement).getTimestamp() > before);
    }

    @Test
    public void aLinkMadeThroughTheMultipartEditFormRecalculatesTheStatusOfTheRequirementItTests() throws Exception {
        Issue requirement = host.createIssue(host.requirementIssueTypeId("Story"), "Receipts are printed");
        Issue test = host.createGenericTest("Print the receipt");
        String testsLink = host.bean(RavenConfigurationService.class).getTestsLinkTypeName().orElseThrow(AssertionError::new);
        IssueLinkType tests = ComponentAccessor.getComponent(IssueLinkTypeManager.class).getIssueLinkTypesByName(testsLink).iterator().next();
        RequirementStatusManager statuses = host.bean(RequirementStatusManager.class);
        long before = statuses.getStorageValue(requirement).getTimestamp();
        Thread.sleep(5);
        byte[] body = ("--edit\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n" + test.getId()
                + "\r\n--edit\r\nContent-Disposition: form-data; name=\"issuelinks-linktype\"\r\n\r\n" + tests.getOutward()
                + "\r\n--edit\r\nContent-Disposition: form-data; name=\"issuelinks-issues\"\r\n\r\n" + requirement.getKey()
                + "\r\n--edit--\r\n").getBytes(StandardCharsets.UTF_8);
        ServletInputStream input = new ServletInputStream() {
            final ByteArrayInputStream bytes = new ByteArrayInputStream(body);
            @Override public int read() { return bytes.read(); }
            @Override public boolean isFinished() { return bytes.available() == 0; }
            @Override public boolean isReady() { return true; }
            @Override public void setReadListener(ReadListener listener) { }
        };
        HttpServletRequest request = fake(HttpServletRequest.class, (name, args) -> {
            switch (name) {
                case "getMethod": return "POST";
                case "getRequestURI": return "/secure/EditIssue.jspa";
                case "getContentType": return "multipart/form-data; boundary=edit";
                case "getInputStream": return input;
                case "getCharacterEncoding": return "UTF-8";
                default: throw new UnsupportedOperationException("request." + name);
            }
        });
        IssueLinksInterceptor filter = (IssueLinksInterceptor) host.launcher.getContext().getAutowireCapableBeanFactory()
                .createBean(IssueLinksInterceptor.class, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);

        // the host's edit action reads the form and makes the link; the filter before it sees the request
        filter.doFilter(request, fake(HttpServletResponse.class, (name, args) -> null), (edit, response) -> {
            edit.getInputStream().readAllBytes();
            try {
                host.linkTestToRequirement(test, requirement);
            } catch (CreateException e) {
                throw new ServletException(e);
            }
        });

        assertTrue(statuses.getStorageValue(requirement).getTimestamp() > before);
    }

    @Test
    public void theIssueLinkValidatorRefusesATestLinkedAsTestSetToAnIssueThatIsNeitherTestNorTestSet() {
        IssueLinkTypeManager linkTypes = ComponentAccessor.getComponent(IssueLinkTypeManager.class);
        linkTypes.createIssueLinkType("Test Set", "contains test", "is in test set", null);
        String testSetLink = String.valueOf(linkTypes.getIssueLinkTypesByName("Test Set").iterator().next().getId());
        // the Test Set link type of the plug-in's settings, as an administrator sets it
        RavenProperties.getPropertySet().setString("testset-issuelink.id", testSetLink);
        String testType = host.bean(RavenIssueTypeService.class).getIssueType(RavenIssueType.TEST).getId();
        Issue task = host.createIssue(host.issueTypeId("Task", "A task"), "Write the docs");
        Issue testSet = host.createIssue(RavenIssueType.TESTSET, "Checkout tests");
        ((InMemoryWorkflowManager) ComponentAccessor.getComponent(WorkflowManager.class))
                .addValidator(START_PROGRESS, (Validator) host.launcher.getModule("raven-issue-link-validator"), new HashMap<>());

        List<String> refused = startProgress(host.createGenericTest("Pay"), testSetLink, task.getKey(), testType);
        assertEquals(1, refused.size());
        assertTrue(startProgress(host.createGenericTest("Refund"), testSetLink, testSet.getKey(), testType).isEmpty());
    }

    @Test
    public void theIssueLinkValidatorLetsATransitionScreenWithoutAnIssueTypeLinkARequirementToATest() {
        String testsLink = host.bean(RavenConfigurationService.class).getTestLinkType().orElseThrow(AssertionError::new);
        Issue story = host.createIssue(host.issueTypeId("Story", "A story"), "Pay by card");
        ((InMemoryWorkflowManager) ComponentAccessor.getComponent(WorkflowManager.class))
                .addValidator(START_PROGRESS, (Validator) host.launcher.getModule("raven-issue-link-validator"), new HashMap<>());

        assertEquals(List.of(), startProgress(story, testsLink, host.createGenericTest("Card payment").getKey(), null));
    }

    @Test
    public void theTestRunStatusSearcherIndexesTheStatusOfATest() {
        Issue test = host.createGenericTest("Ship an order");
        Issue execution = host.createIssue(RavenIssueType.TESTEXECUTION, "Shipping run");
        TestRun run = host.addToExecution(execution, test);
        host.bean(TestRunService.class).updateTestRunStatus(host.bean(TestRunManager.class).getTestRunById(run.getID()), "PASS");
        CustomField status = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS);
        assertNotNull(status.getCustomFieldSearcher());

        Document document = new Document();
        Issue indexed = ComponentAccessor.getComponent(IssueManager.class).getIssueObject(test.getId());
        for (FieldIndexer indexer : ((CustomFieldSearcherInformation) status.getCustomFieldSearcher().getSearchInformation()).getRelatedIndexers()) {
            indexer.addIndex(document, indexed);
        }
        List<String> values = Arrays.stream(document.getFields(status.getId())).map(IndexableField::stringValue)
                .collect(Collectors.toList());
        int pass = host.bean(TestStatusManager.class).getStatus("PASS").getId();
        assertTrue(values.toString(), values.contains(ParsedStatusValue.of(pass, TestEnvironment.all(), "").toIndexValue()));
    }

    @Test
    public void theTestRunsReportCsvDownloadsFromItsServletWithTheRunsOfTheProject() throws Exception {
        Issue test = host.createGenericTest("Print an invoice");
        Issue execution = host.createIssue(RavenIssueType.TESTEXECUTION, "Invoice run");
        host.addToExecution(execution, test);

        HttpURLConnection connection = request("/plugins/servlet/raven/testrunsreport/export?projectId=" + host.project.getId());
        String csv = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(200, connection.getResponseCode());
        assertTrue(csv, csv.contains(test.getKey()) && csv.contains(execution.getKey()));
    }

    /** A request to the address on the host, as the tester (a GET unless set otherwise). */
    private static HttpURLConnection request(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + address).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString("hostuser:hostuser".getBytes(StandardCharsets.UTF_8)));
        return connection;
    }

    /** The port the host serves on, started on the first call. */
    private static synchronized int port() throws Exception {
        if (port == 0) {
            port = host.launcher.serve(0);
        }
        return port;
    }

    /** The context the host's issue view page gives its panels. */
    private static Map<String, Object> issuePage(Issue issue) {
        Map<String, Object> params = new HashMap<>();
        params.put("issue", issue);
        params.put("project", issue.getProjectObject());
        Map<String, Object> context = new HashMap<>(params);
        context.put("user", host.tester);
        context.put("helper", new JiraHelper(null, issue.getProjectObject(), params));
        return context;
    }

    private static BrowseContext browse(Project project, ApplicationUser user) {
        return new BrowseContext() {
            @Override
            public Project getProject() {
                return project;
            }

            @Override
            public ApplicationUser getUser() {
                return user;
            }
        };
    }

    /**
     * Starts progress on the test as the transition screen sends it, with a link of the type to the issue (and the
     * issue type, unless null); the errors.
     */
    private static List<String> startProgress(Issue test, String linkType, String linked, String issueType) {
        Map<String, String[]> parameters = new HashMap<>(Map.of("issuelinks-linktype", new String[]{linkType},
                "issuelinks-issues", new String[]{linked}));
        if (issueType != null) {
            parameters.put("issuetype", new String[]{issueType});
        }
        ActionContext.setRequest(fake(HttpServletRequest.class, (name, args) -> {
            switch (name) {
                case "getParameter": {
                    String[] values = parameters.get((String) args[0]);
                    return values == null ? null : values[0];
                }
                case "getParameterValues": return parameters.get((String) args[0]);
                default: throw new UnsupportedOperationException("request." + name);
            }
        }));
        try {
            IssueService issueService = ComponentAccessor.getComponent(IssueService.class);
            IssueService.TransitionValidationResult validated = issueService.validateTransition(host.tester, test.getId(),
                    START_PROGRESS, issueService.newIssueInputParameters());
            return List.copyOf(validated.getErrorCollection().getErrorMessages());
        } finally {
            ActionContext.setRequest(null);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answers.apply(method.getName(), args));
    }
}
