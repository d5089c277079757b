/*
 * Starts the plug-in in a test host shared by the whole class, makes its user a global
 * administrator and then calls the plug-in's web actions over HTTP on a loopback port, checking
 * the HTML each response renders. The static base URL is set once in serve, so serve must run
 * before any request. Each request goes through open, which adds basic auth and does not follow
 * redirects, so a test sees a 302 and follows its Location itself with location and get. Some
 * tests read the plug-in descriptor from the classpath to list its actions or to find a view
 * template. Issues, statuses and settings a test creates stay in the host for the later tests.
 */
package com.soldara.raven;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.startup.InMemoryGlobalPermissionManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.TestStepManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.webwork.CucumberExportTestsAction;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in's pages as the host serves them: each web action of the descriptor is created for its request, runs its
 * command and answers the view the descriptor names for its result, over HTTP as an administrator of the host.
 */
public class RavenPagesJobTest {

    /**
     * Static, so every test shares one project with key PAGE and one user holding these project
     * permissions; the key PAGE recurs in the query strings below.
     */
    @ClassRule
    public static final RavenTestHost host = new RavenTestHost("PAGE", "Pages", "pager", "Pager", "pager@example.com",
            ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES,
            ProjectPermissions.ADMINISTER_PROJECTS);

    /** The CSV importer module of the descriptor, by its complete key. */
    private static final String CSV_IMPORTER = "com.soldara.plugins.xray:XRayCSVImporter";

    /**
     * Scheme, loopback address and port of the served host; every helper prepends it to a path
     * that starts with a slash.
     */
    private static String base;

    /**
     * The grant comes before serving, so the admin/views pages below already find the user a
     * global administrator.
     */
    @BeforeClass
    public static void serve() throws Exception {
        ((InMemoryGlobalPermissionManager) ComponentAccessor.getComponent(GlobalPermissionManager.class))
                .grant(GlobalPermissionKey.ADMINISTER, host.tester);
        // serve(0) answers the value appended here as the port; the helpers only work after this
        // assignment.
        base = "http://127.0.0.1:" + host.launcher.serve(0);
    }

    @Test
    public void everyDeclaredPageIsCreatedForItsRequest() throws Exception {
        // The bound guards against an empty or partly read descriptor, which would let the loop
        // pass without checking a page.
        NodeList actions = descriptor().getElementsByTagName("action");
        assertTrue(actions.getLength() > 60);
        for (int i = 0; i < actions.getLength(); i++) {
            String alias = ((Element) actions.item(i)).getAttribute("alias");
            // read rather than get, so any status code is accepted; the only check is that the
            // action's bean could be built.
            String page = read(open("/secure/" + alias + "!default.jspa"));
            assertFalse(alias + ": " + page, page.contains("Error creating bean"));
        }
    }

    @Test
    public void theExecutionPageOfARunIsBehindTheLicenceAndAsksForItsTestExecution() throws IOException {
        Issue test = host.createGenericTest("Page test");
        Issue execution = host.createIssue(RavenIssueType.TESTEXECUTION, "Page execution");
        host.addToExecution(execution, test);

        // With both keys given, the licence check answers first, so the page is the licence
        // message and not the run.
        String page = get("/secure/XrayExecuteTest!default.jspa?testExecIssueKey=" + execution.getKey()
                + "&testIssueKey=" + test.getKey());
        assertTrue(page, page.contains("<h1>No valid licence</h1>"));
        assertTrue(page, page.contains("No license is installed for Raven."));

        // Without testExecIssueKey the action answers its error view, still with status 200, since
        // get asserts 200.
        String withoutExecution = get("/secure/XrayExecuteTest!default.jspa?testIssueKey=" + test.getKey());
        assertTrue(withoutExecution, withoutExecution.contains("<h1>Error</h1>"));
    }

    @Test
    public void theRepositoryAndReportPagesShowTheProject() throws IOException {
        String reports = get("/secure/XrayReport!default.jspa?selectedProjectKey=PAGE");
        assertTrue(reports, reports.contains("<h1>Report</h1>"));
        // The report shows the numeric id of the project it resolved from the key, in a definition
        // list.
        assertTrue(reports, reports.contains("<dd>" + host.project.getId() + "</dd>"));

        // An unknown key still answers 200, with the error view.
        String unknownProject = get("/secure/XrayReport!default.jspa?selectedProjectKey=NOPE");
        assertTrue(unknownProject, unknownProject.contains("<h1>Error</h1>"));

        // Set through the service before the request, since the repository page depends on the
        // option being on.
        host.bean(RavenConfigurationService.class).setTestRepositoryEnabled(true);
        String repository = get("/secure/XrayTestRepositoryAction!default.jspa?entityKey=PAGE");
        assertTrue(repository, repository.contains("<h1>Test Repository</h1>"));
        // This one uses the action's plain command, not !default.
        String plans = get("/secure/XrayTestPlanRepositoryAction.jspa?entityKey=PAGE");
        assertTrue(plans, plans.contains("<h1>Test Plan Repository</h1>"));
    }

    @Test
    public void anAdministratorAddsATestRunStatusAndMapsTheDefectIssueType() throws IOException {
        // the database keeps the statuses of earlier runs: a new name each run
        String name = "BLOCKED-" + System.currentTimeMillis() % 1000000;
        // %23 is the encoded '#', so the stored colour is #ff0000; the name is new on each run, as
        // the comment above explains, and is not zero padded, so a remainder of 4321 gives
        // BLOCKED-4321.
        HttpURLConnection save = post("/secure/admin/views/XrayTestStatusConfiguration!save.jspa",
                "statusName=" + name + "&statusDescription=Cannot+run&statusColor=%23ff0000&requirementStatus=NOK");
        // A successful save redirects instead of rendering, and the redirect is followed by hand.
        assertEquals(302, save.getResponseCode());
        String statuses = get(location(save));
        // The status table row lists name, description, colour, a false flag and the requirement
        // status, in that order and with no space between cells.
        assertTrue(statuses, statuses.contains("<td>" + name + "</td><td>Cannot run</td><td>#ff0000</td><td>false</td><td>NOK</td>"));

        // Name X and colour red fail validation; read is used because the status code of this
        // answer is not asserted, only the field message in its body.
        String refused = read(post("/secure/XrayTestStatusConfiguration!save.jspa", "statusName=X&statusColor=red"));
        assertTrue(refused, refused.contains("name: Status name is invalid."));

        String bug = host.issueTypeId("Bug", "A problem");
        HttpURLConnection mapping = post("/secure/admin/views/XrayIssueTypeMappingConfiguration!save.jspa",
                "defectIssueTypeIds=" + bug + "&subRequirementsLinkType=none");
        // The body is read first and passed as the message, so a failed save shows the page that
        // refused it.
        assertEquals(read(mapping), 302, mapping.getResponseCode());
        String mapped = get("/secure/admin/views/XrayIssueTypeMappingConfiguration!default.jspa");
        // Cuts from the defect list's opening tag to its first closing tag, so the item must sit
        // in that list and not elsewhere on the page; if the list is missing, indexOf gives -1 and
        // substring throws.
        String defects = mapped.substring(mapped.indexOf("<ul id=\"defect-issue-types\">"));
        assertTrue(mapped, defects.substring(0, defects.indexOf("</ul>")).contains("<li>" + bug + ": Bug</li>"));
    }

    @Test
    public void theGeneralSettingsTurnTheTestRepositoryOnAndTheIntegrityCheckerAnswers() throws IOException {
        // Fetched before the save; the assertion after it reads the stored value back through this
        // same bean.
        RavenConfiguration configuration = host.bean(RavenConfiguration.class);
        String general = get("/secure/admin/views/XrayGeneralConfiguration!default.jspa");
        assertTrue(general, general.contains("name=\"testRepositoryEnabledOption\""));

        // A checked checkbox posts the value on.
        HttpURLConnection save = post("/secure/admin/views/XrayGeneralConfiguration!save.jspa",
                "testRepositoryEnabledOption=on");
        assertEquals(302, save.getResponseCode());
        assertTrue(configuration.isTestRepositoryEnabled());

        String checker = get("/secure/admin/views/IntegrityCheckerAction!default.jspa");
        assertTrue(checker, checker.contains("<h1>Integrity Checker</h1>"));
        // Pages is the name of the shared project, so the checker lists it.
        assertTrue(checker, checker.contains("Pages"));
    }

    @Test
    public void theProjectSettingsPagesAnswerForTheProject() throws IOException {
        // These pages take the project by its key in the project parameter.
        String settings = get("/secure/project/XrayProjectMiscConfiguration!default.jspa?project=PAGE");
        assertTrue(settings, settings.contains("<h1>Project Misc Configuration</h1>"));
        String defects = get("/secure/project/XrayProjectDefectMappingConfiguration!default.jspa?project=PAGE");
        assertTrue(defects, defects.contains("<h1>Project Defect Mapping Configuration</h1>"));
    }

    @Test
    public void theCsvImportersFirstPageAsksForTheFile() throws IOException {
        // Without externalSystem there is no importer to serve the wizard, and the page asks to
        // restart.
        String withoutImporter = get("/secure/XrayCSVSetupPage!default.jspa");
        assertTrue(withoutImporter, withoutImporter.contains("<h1>Restart the import</h1>"));

        // the importer module of the descriptor, whose controller serves its pages
        String setup = get("/secure/XrayCSVSetupPage!default.jspa?externalSystem=" + CSV_IMPORTER);
        assertTrue(setup, setup.contains("<h1>CSV Import: Setup</h1>"));
        assertTrue(setup, setup.contains("Step 1 of 4"));
        // The setup form is prefilled with a semicolon as delimiter.
        assertTrue(setup, setup.contains("name=\"csvDelim\" value=\";\""));

        // %3B is the encoded semicolon; the plain command validates the form, and with no file the
        // error is keyed csvFile.
        String noFile = get("/secure/XrayCSVSetupPage.jspa?externalSystem=" + CSV_IMPORTER + "&csvDelim=%3B");
        assertTrue(noFile, noFile.contains("<li>csvFile: "));
    }

    @Test
    public void theResultsAndAttachPagesWithoutTheirProjectOrEntityShowTheirPage() throws IOException {
        // No projectKey is given, so the action reports the project error beside the field name.
        String hpqc = get("/secure/HPQCImportResultsPage!default.jspa?externalSystem=com.soldara.plugins.xray:HPQCImporter");
        assertTrue(hpqc, hpqc.contains("<dt>projectKey</dt><dd>Invalid project name.</dd>"));
        String attach = get("/secure/XrayAttachTempFileAction!default.jspa");
        // With no entity the entityId value renders empty.
        assertTrue(attach, attach.contains("<dt>entityId</dt><dd></dd>"));
    }

    @Test
    public void theAttachPageTakesARunOfItsOwnTestExecutionOnly() throws IOException {
        // Two executions, with the run added to the first only.
        Issue execution = host.createIssue(RavenIssueType.TESTEXECUTION, "Attach execution");
        Issue other = host.createIssue(RavenIssueType.TESTEXECUTION, "Other execution");
        TestRun run = host.addToExecution(execution, host.createGenericTest("Attach test"));
        // Shared by both posts; only the execution id in front of it differs.
        String form = "&entityType=TEST_RUN&entityId=" + run.getID();

        String own = read(post("/secure/XrayAttachFileAction.jspa", "id=" + execution.getId() + form));
        // The run's own execution accepts it, so its not-found message is absent.
        assertFalse(own, own.contains(notFound(run, execution)));
        String foreign = read(post("/secure/XrayAttachFileAction.jspa", "id=" + other.getId() + form));
        // Through the other execution the same run id is not found and the message is listed as an
        // error.
        assertTrue(foreign, foreign.contains("<li>" + notFound(run, other) + "</li>"));
    }

    @Test
    public void theStepImportOfAnotherImportTypeThanJsonSaysSo() throws IOException {
        // A manual test with one step.
        Issue test = host.createManualTest("Import type test", "Open");
        // The query says CSV while the uploaded file is JSON; the expected text comes from the
        // resolver, so the check follows the bundle's wording.
        String page = read(importSteps(test, "importType=CSV", "[{\"fields\":{\"Action\":\"Close\"}}]"));
        String message = host.bean(I18nResolver.class).getText("import-steps.error.invalid-import-type");
        assertTrue(page, page.contains("<li>" + message + "</li>"));
    }

    @Test
    public void aStepImportThatWouldReplaceTheStepsButFailsKeepsThem() throws IOException {
        // Two steps, the count the test must still have after the failed import.
        Issue test = host.createManualTest("Override test", "Open", "Close");
        // The version id goes with the import, so the steps checked afterwards are the ones of
        // that version.
        int version = host.bean(TestVersionManager.class).getCurrentTestVersion(test.getId());
        // a step of a field that the project has not
        String page = read(importSteps(test, "importType=JSON&override=on&testVersionId=" + version, "[{\"fields\":{\"Colour\":\"red\"}}]"));
        // With override=on a successful import would replace both steps; a failed one leaves both.
        assertEquals(2, host.bean(TestStepManager.class).getSteps(test, version).size());
        assertTrue(page, page.contains("<li>Error mapping Test Step Fields from object.</li>"));
    }

    /**
     * Builds the same resolver message the action produces, from the run's id and the execution's
     * key, so the tests compare exact text.
     */
    private static String notFound(TestRun run, Issue execution) {
        return host.bean(I18nResolver.class).getText("attach-file-action.error.testrun-not-found", String.valueOf(run.getID()), execution.getKey());
    }

    @Test
    public void theRequirementProjectsPageMakesAProjectARequirementProjectAndTakesItOut() throws IOException {
        String page = "/secure/admin/views/RequirementProjectsConfigurationAction!default.jspa";
        RavenConfigurationService settings = host.bean(RavenConfigurationService.class);
        String id = String.valueOf(host.project.getId());
        // The result is discarded; this read only has to happen before the change for the check
        // after it to mean anything.
        settings.getRequirementProjectIds();
        HttpURLConnection made = open(page + "?makeCompatible=PAGE");
        // The request changes the setting on a GET and redirects.
        assertEquals(302, made.getResponseCode());
        // The redirect carries coverageEnabled=true.
        assertTrue(location(made), location(made).contains("coverageEnabled=true"));
        // as the settings read them, also after an earlier read
        assertTrue(settings.getRequirementProjectIds().contains(id));

        // The opposite parameter takes the project out again, read through the same settings
        // object.
        assertEquals(302, open(page + "?unmakeCompatible=PAGE").getResponseCode());
        assertFalse(settings.getRequirementProjectIds().contains(id));
    }

    @Test
    public void theCucumberExportOfATestSetWithoutCucumberTestsSaysWhy() throws Exception {
        // the page is behind the licence; its result for a set or execution without Cucumber tests has a view
        String empty = XPathFactory.newInstance().newXPath().evaluate("//action[@alias='CucumberTests']/view[@name='empty']", descriptor());
        assertFalse(empty.isEmpty());
        // The action is built by the host's Spring context through its constructor, outside any
        // request, so the view can be rendered with it directly.
        CucumberExportTestsAction action = (CucumberExportTestsAction) host.launcher.getContext().getAutowireCapableBeanFactory()
                .createBean(CucumberExportTestsAction.class, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        String message = host.bean(I18nResolver.class).getText("export-cucumber-tests.error.no-cucumber-for-test-issue", "PAGE-1");
        // The error message the action would hold for a set without Cucumber tests.
        action.addErrorMessage(message);
        StringWriter html = new StringWriter();
        // substring(1) drops the first character of the view path before it is passed as the
        // template name; the context map is copied into a mutable HashMap.
        host.bean(TemplateRenderer.class).render(empty.substring(1), new HashMap<>(Map.of("action", action)), html);
        assertTrue(html.toString(), html.toString().contains("<li>" + message + "</li>"));
    }

    @Test
    public void theCucumberExportSendsTheBrowserToItsDefaultCommandWithAToken() throws IOException {
        Issue test = host.createGenericTest("Cucumber redirect test");
        // The plain command with only the test's id.
        HttpURLConnection export = open("/secure/CucumberTests.jspa?id=" + test.getId());
        assertEquals(302, export.getResponseCode());
        // the default command requires the XSRF check
        assertTrue(location(export), location(export).matches("/secure/CucumberTests!default\\.jspa\\?id=" + test.getId() + "&atl_token=\\w+"));
        // Following the redirect ends on the licence page.
        String page = get(location(export));
        assertTrue(page, page.contains("<h1>No valid licence</h1>"));
    }

    /**
     * Parses the plug-in descriptor from the test classpath; a missing resource gives a null
     * stream, which the parser rejects.
     */
    private static Document descriptor() throws Exception {
        try (InputStream in = RavenPagesJobTest.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    /**
     * Fails with the path in the message unless the status is 200, then answers the body.
     */
    private static String get(String path) throws IOException {
        HttpURLConnection call = open(path);
        assertEquals(path, 200, call.getResponseCode());
        return read(call);
    }

    /**
     * The form must already be URL-encoded by the caller; nothing is read here, so the caller
     * decides whether to check the status or the body.
     */
    private static HttpURLConnection post(String path, String form) throws IOException {
        HttpURLConnection call = open(path);
        call.setRequestMethod("POST");
        call.setDoOutput(true);
        call.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = call.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return call;
    }

    /** Posts the step import form of the test with the fields and the JSON file, as a multipart upload. */
    private static HttpURLConnection importSteps(Issue test, String fields, String json) throws IOException {
        // The other form fields travel in the query string, and only the file goes in the
        // multipart body.
        HttpURLConnection call = open("/secure/TestStepImportAction.jspa?id=" + test.getId() + "&" + fields);
        call.setRequestMethod("POST");
        call.setDoOutput(true);
        // The fixed boundary must not occur inside the JSON.
        call.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = call.getOutputStream()) {
            // One part named file with a filename and JSON type, then the closing boundary with
            // its trailing dashes.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"steps.json\"\r\n"
                    + "Content-Type: application/json\r\n\r\n" + json + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return call;
    }

    /** The path and query the response redirects to. */
    private static String location(HttpURLConnection call) throws IOException {
        // The header may hold a path or an absolute URL; getFile answers its path and query either
        // way, and a missing header throws.
        String location = call.getHeaderField("Location");
        return location.startsWith("/") ? location : new URL(location).getFile();
    }

    private static HttpURLConnection open(String path) throws IOException {
        // Redirects are not followed, so tests can assert the 302 and its Location.
        HttpURLConnection call = (HttpURLConnection) new URL(base + path).openConnection();
        call.setInstanceFollowRedirects(false);
        // Basic auth as the host's user on every request, with no session cookie kept.
        call.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("pager:secret".getBytes(StandardCharsets.UTF_8)));
        return call;
    }

    private static String read(HttpURLConnection call) throws IOException {
        // The response code triggers the request; below 400 the body is the input stream,
        // otherwise the error stream, which may be null and then reads as an empty string.
        try (InputStream body = call.getResponseCode() < 400 ? call.getInputStream() : call.getErrorStream()) {
            return body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
