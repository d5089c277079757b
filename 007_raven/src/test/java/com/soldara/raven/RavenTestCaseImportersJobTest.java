/*
 * Walks each importer's wizard over HTTP as the host's administrator: gets a page, parses it with
 * jsoup, posts its form with the chosen values and follows the redirect to the next step, keeping
 * the session cookie the host sets. Other tests call importer beans directly for an attachment,
 * the import log and a date-time value. For the ZEPHYR_IMPORTER test, the source tables are
 * created in the plug-in's ActiveObjects database with plain SQL and filled with rows. The wizard
 * is then run, its results action is polled until done, and the tables are dropped again in a
 * finally block. The session field belongs to the instance, and JUnit creates one per test method,
 * so every test starts without a cookie.
 */
package com.soldara.raven;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.startup.InMemoryGlobalPermissionManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.soldara.raven.beans.TestRunCustomTestV2Bean;
import com.soldara.raven.beans.TransportBeanFactory;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.execution.TestStepResultBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.hpqcimport.HPQCLogger;
import com.soldara.raven.hpqcimport.connector.ImportResponse;
import com.soldara.raven.hpqcimport.mapper.QCTestMapping;
import com.soldara.raven.hpqcimport.model.HPQCAttachment;
import com.soldara.raven.hpqcimport.model.HPQCTestObject;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.rest.api.beans.testrun.TestRunBeanFactory;
import com.soldara.raven.rest.api.v2.testrun.beans.TestStepResultBeanV2;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.CustomLoggerAppender;
import com.soldara.raven.zephyrimport.bean.FieldValueSource;
import com.soldara.raven.zephyrimport.service.CustomFieldsImporterService;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.FormElement;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The test case importers' wizards as an administrator of the host goes through them in a browser, with one session:
 * each importer module of the descriptor gives the controller that its pages find by the module's complete key (their
 * externalSystem), each page's form is posted as the page renders it and sends the browser on to the next step, and
 * the CSV import ends on the host's progress page, which runs the controller's data bean through the host's importer
 * engine (the stand-in's).
 */
public class RavenTestCaseImportersJobTest {

    /**
     * Complete module keys of the descriptor, sent as the externalSystem parameter that tells each
     * wizard page its importer.
     */
    private static final String CSV_IMPORTER = "com.soldara.plugins.xray:XRayCSVImporter";
    private static final String HPQC_IMPORTER = "com.soldara.plugins.xray:HPQCImporter";
    private static final String ZEPHYR_IMPORTER = "com.soldara.plugins.xray:XrayZephyrImporter";

    /**
     * Static, so all tests share the project with key TCI and one user holding these project
     * permissions.
     */
    @ClassRule
    public static final RavenTestHost host = new RavenTestHost("TCI", "Test case import", "tcimporter", "Test Case Importer",
            "tcimporter@example.com", ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES,
            ProjectPermissions.EDIT_ISSUES, ProjectPermissions.ADMINISTER_PROJECTS);

    /**
     * Set once in administrator; every request path is appended to it.
     */
    private static String base;
    /** The browser's session cookie, as the host set it. */
    private String session;

    /**
     * Global administration is granted before serving, so the wizard pages admit the user from the
     * first request.
     */
    @BeforeClass
    public static void administrator() throws Exception {
        ((InMemoryGlobalPermissionManager) ComponentAccessor.getComponent(GlobalPermissionManager.class))
                .grant(GlobalPermissionKey.ADMINISTER, host.tester);
        base = "http://127.0.0.1:" + host.launcher.serve(0);
    }

    @Test
    public void aCsvOfThreeTestsImportedThroughTheCsvImportersPagesMakesThreeTestsWithTheirSteps() throws Exception {
        // The wizard starts on the setup page of the CSV importer.
        Document setup = get("/secure/XrayCSVSetupPage!default.jspa?externalSystem=" + CSV_IMPORTER);
        // the upload of the file, kept as a temporary attachment of the session
        String uploaded = read(post(setup, "AttachTemporaryFile.jspa", Map.of("tempFilename",
                RavenTestHost.resource("csvimport/three-manual-tests.csv"))));
        // Takes the digits of the upload answer's "id" string field, with (?s) letting the pattern
        // span lines; an answer of {"id":"10042"} gives 10042, and if nothing matches, replaceAll
        // returns the whole answer, which then fails as a file id.
        String id = uploaded.replaceAll("(?s).*\"id\":\"(\\d+)\".*", "$1");
        // The temporary file's id goes in filetoconvert, and next checks that the browser is sent
        // to the project mapping step.
        Document projects = get(next(setup, "XrayCSVSetupPage.jspa", Map.of("filetoconvert", id), "XrayProjectMappingPage"));

        // The option with value TCI in the list of project keys is the shared project.
        Element project = projects.selectFirst("#project-keys option[value=TCI]");
        assertNotNull(projects.html(), project);
        // Key and name are posted as the option's value and text.
        Document fields = get(next(projects, "XrayProjectMappingPage.jspa",
                Map.of("CSV_project_key", project.val(), "CSV_project_name", project.text()), "XrayFieldMappingsPage"));

        // each column to the field of its name, the data of the steps with its values mapped
        Map<String, String> columns = Map.of("TCID", "Test Case Identifier", "Summary", "summary", "Action", "Action",
                "Data", "Data", "Result", "Expected Result");
        // Select name mapped to the chosen field, the form values for the field mapping step.
        Map<String, String> choices = new HashMap<>();
        // The first cell of each row is the CSV column; a header missing from columns gives null,
        // and the selector for option value null then fails the assertion.
        for (Element row : fields.select("form tr:has(select)")) {
            String field = columns.get(row.child(0).text());
            // Every select in a row gets the same field, and each must offer it as an option.
            for (Element select : row.select("select")) {
                assertNotNull(row.html(), select.selectFirst("option[value='" + field + "']"));
                choices.put(select.attr("name"), field);
            }
            // Ticking the Data row's boxes in the parsed page makes formData send them, which asks
            // the next step to map the Data values.
            if (row.child(0).text().equals("Data")) {
                row.select("input[type=checkbox]").attr("checked", "checked");
            }
        }
        // With five columns mapped, ten select names means two selects per row; a changed form
        // fails here first.
        assertEquals(fields.html(), 10, choices.size());
        Document values = get(next(fields, "XrayFieldMappingsPage.jspa", choices, "XrayValueMappingsPage"));

        // The value mapping row whose text contains card 4111 holds the input for that value.
        Element card = values.selectFirst("form tr:contains(card 4111) input");
        assertNotNull(values.html(), card);
        // The value is mapped to card 4242, which the Pay step's data must show later.
        Document report = get(next(values, "XrayValueMappingsPage.jspa", Map.of(card.attr("name"), "card 4242"), "ImporterLogsPage"));

        // The import log page lists failures and created issues; no failure may be listed.
        assertTrue(report.html(), report.select("#failures li").isEmpty());
        // The created items are issue keys, resolved in list order, so the summaries must keep the
        // CSV's row order.
        List<Issue> made = report.select("#created li").eachText().stream().map(ComponentAccessor.getIssueManager()::getIssueObject)
                .collect(Collectors.toList());
        assertEquals(List.of("Add an item to the cart", "Remove an item from the cart", "Pay for the cart"),
                made.stream().map(Issue::getSummary).collect(Collectors.toList()));
        // Each created issue must be of the plug-in's Test type.
        String testTypeId = host.bean(RavenIssueTypeService.class).findIssueType(RavenIssueType.TEST).getId();
        assertTrue(made.stream().allMatch(test -> testTypeId.equals(test.getIssueTypeId())));
        TestStepService steps = host.bean(TestStepService.class);
        // Action, data and expected result of every step in order; only the Pay step had data, so
        // the other two are empty strings.
        assertEquals(List.of(List.of("Click Add on the item", "", "The cart holds the item"),
                        List.of("Click Remove on the item", "", "The cart is empty"),
                        List.of("Click Pay", "card 4242", "The order is confirmed")),
                made.stream().flatMap(test -> steps.getIssueTestSteps(test).stream())
                        .map(step -> List.of(step.getStep(), step.getData(), step.getExpectedResult())).collect(Collectors.toList()));
    }

    @Test
    public void anHpAlmSetupWhoseServerDoesNotAnswerIsRefusedOnItsPage() throws Exception {
        // The socket takes a free port and is closed at once, so nothing listens there and the
        // connection to it is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Document setup = get("/secure/HPQCSetupPage!default.jspa?externalSystem=" + HPQC_IMPORTER);
        // The setup form is posted with that host and port; the other values only have to be
        // filled.
        HttpURLConnection refused = post(setup, "HPQCSetupPage.jspa", Map.of("hpqcHost", "127.0.0.1",
                "hpqcPort", String.valueOf(closedPort), "hpqcDomain", "DEFAULT", "hpqcProject", "Shop", "hpqcUsername", "alm",
                "hpqcPassword", "secret"));

        String page = read(refused);
        // The refusal renders the setup page again with 200 and lists the connection error.
        assertEquals(page, 200, refused.getResponseCode());
        assertTrue(page, page.contains("<li>hpqcConnectionError: Failed to connect to HP QC/ALM.</li>"));
    }

    @Test
    public void anHpAlmTestIsImportedWithItsAttachment() throws Exception {
        // The same bytes serve as the attachment's content and give its length.
        byte[] report = "The till balances\n".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(report);
        // The mapping bean is called directly, not through the wizard, to create the test issue in
        // the shared project as the host's user.
        ImportResponse<Issue> imported = host.bean(QCTestMapping.class).createTestIssue(new HPQCTestObject(7, "Close the till", "",
                "MANUAL", List.of(new HPQCAttachment(3, "till-report.txt", report.length, 7, "TEST", content)), List.of(), 0, 0,
                false, false, null), host.project, null, host.tester);

        assertEquals(List.of(), imported.getWarnings());
        // The attachment is checked on the first created issue, by its file name only.
        List<Attachment> attachments = ComponentAccessor.getAttachmentManager().getAttachments(imported.getObjects().get(0));
        assertEquals(List.of("till-report.txt"), attachments.stream().map(Attachment::getFilename).collect(Collectors.toList()));
    }

    @Test
    public void anHpAlmImportLogKeepsItsLinesWhenAnotherLoggerGetsItsOwnFile() throws Exception {
        // The import's logger, written before and after another logger is given its own file.
        HPQCLogger importLog = HPQCLogger.getLogger("hpqc_log");
        importLog.log("Importing the tills");
        // A second log4j logger gets its own appender and file between the two writes.
        CustomLoggerAppender.configAppender(org.apache.log4j.Logger.getLogger("com.soldara.raven.tills"), Level.INFO, "tills.log");
        importLog.log("Imported the tills");

        // Both lines must still be in the import log, the one before and the one after the other
        // appender.
        try (InputStream in = importLog.getImportLog()) {
            String lines = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(lines, lines.contains("Importing the tills") && lines.contains("Imported the tills"));
        }
    }

    @Test
    public void aZephyrProjectIsImportedThroughItsPagesWithTheStepsRunsAndDefectsOfItsTests() throws Exception {
        // Zephyr as installed: its Test issue type and settings in the host's property set, its tables and data
        String zephyrTest = host.issueTypeId("Zephyr Test", "A Zephyr test");
        // The link type is created because the settings below name it.
        ComponentAccessor.getComponent(IssueLinkTypeManager.class).createIssueLinkType("Relates", "relates to", "relates to", null);
        // The host's property set holds the settings the importer reads for the source issue type
        // and link type.
        PropertySet settings = ComponentAccessor.getComponent(JiraPropertySetFactory.class)
                .buildCachingPropertySet("jira.properties", 1L, true);
        settings.setString("zephyr.testcase.issuetype", zephyrTest);
        settings.setString("zephyr.issue.link.type", "Relates");
        // Two tests of the source type and one defect of the host's defect type.
        Issue cart = host.createIssue(zephyrTest, "Buy a book");
        Issue login = host.createIssue(zephyrTest, "Log in");
        Issue bug = host.createIssue(host.defectIssueTypeId(), "The password is refused");
        long project = host.project.getId();
        // The cycle's start, stored as epoch milliseconds and compared at the end with the
        // execution's start date.
        Date start = Date.from(Instant.parse("2026-12-01T09:30:00Z"));
        // Dropped first, so tables left by an earlier run cannot make the CREATE fail.
        dropZephyrTables();
        try {
            // Column types follow the names: DATE_CREATED and MODIFIED_DATE are TIMESTAMP, other
            // names ending in _ID, _ON, _TIME or _DATE, and FILESIZE, are BIGINT, and the rest
            // TEXT; so START_DATE is BIGINT and takes milliseconds, while STATUS and COMMENT are
            // TEXT.
            ZEPHYR_TABLES.forEach((table, columns) -> sql("CREATE TABLE \"AO_7DEABF_" + table + "\" (\"ID\" INTEGER PRIMARY KEY"
                    + Stream.of(columns.split(",")).map(column -> ", \"" + column + "\" " + (column.matches("DATE_CREATED|MODIFIED_DATE")
                    ? "TIMESTAMP" : column.matches(".*(_ID|_ON|_TIME|_DATE)|FILESIZE") ? "BIGINT" : "TEXT")).collect(Collectors.joining()) + ")"));
            // the steps' order (ORDER_ID) is not their ids' order
            for (Object[] step : new Object[][] {{11, cart, 3, "Pay"}, {12, cart, 1, "Open the shop"}, {13, cart, 2, "Add the book"},
                    {14, login, 2, "Submit"}, {15, login, 1, "Type the password"}}) {
                // Each row is id, test, ORDER_ID and step text, inserted with the test's issue id.
                insert("TESTSTEP", "ID,ISSUE_ID,ORDER_ID,STEP", step[0], ((Issue) step[1]).getId(), step[2], step[3]);
            }
            // END_DATE is the start plus 86,400,000 ms, one day later; the version is -1.
            insert("CYCLE", "ID,NAME,PROJECT_ID,VERSION_ID,START_DATE,END_DATE", 1, "Sprint 1", project, -1, start.getTime(),
                    start.getTime() + 86_400_000);
            // One schedule of the cycle per test; status "1" for the cart test and "2" for the
            // login test, which the checks at the end expect as PASS and FAIL.
            insert("SCHEDULE", "ID,ISSUE_ID,CYCLE_ID,PROJECT_ID,VERSION_ID,ORDER_ID,STATUS", 21, cart.getId(), 1, project, -1, 1, "1");
            insert("SCHEDULE", "ID,ISSUE_ID,CYCLE_ID,PROJECT_ID,VERSION_ID,ORDER_ID,STATUS", 22, login.getId(), 1, project, -1, 2, "2");
            // Each row is id, schedule, step, status and comment; all cart steps have status "1",
            // and the login step with id 14 has "2" and a comment.
            for (Object[] result : new Object[][] {{31, 21, 12, "1", null}, {32, 21, 13, "1", null}, {33, 21, 11, "1", null},
                    {34, 22, 15, "1", null}, {35, 22, 14, "2", "No welcome"}}) {
                insert("STEP_RESULT", "ID,SCHEDULE_ID,STEP_ID,STATUS,COMMENT,PROJECT_ID", result[0], result[1], result[2], result[3],
                        result[4], project);
            }
            // The defect is linked to the login test's schedule, then to its failed step result.
            insert("SCHEDULE_DEFECT", "ID,DEFECT_ID,SCHEDULE_ID", 41, bug.getId(), 22);
            insert("STEP_DEFECT", "ID,DEFECT_ID,SCHEDULE_ID,STEP_ID,STEP_RESULT_ID", 51, bug.getId(), 22, 14, 35);

            Document setup = get("/secure/XrayZephyrImporterSetupPage!default.jspa?externalSystem=" + ZEPHYR_IMPORTER);
            // The setup step takes no values.
            Document projects = get(next(setup, "XrayZephyrImporterSetupPage.jspa", Map.of(), "XrayZephyrImporterProjectPage"));
            // An unknown key is refused on the same page with 200, before the real project is
            // chosen.
            HttpURLConnection unknown = post(projects, "XrayZephyrImporterProjectPage.jspa", Map.of("CSV_project_key", "NOPE",
                    "CSV_project_name", "No project"));
            String refused = read(unknown);
            assertEquals(refused, 200, unknown.getResponseCode());
            assertTrue(refused, refused.contains("<li>project: Project not found.</li>"));
            // The shared project, with mapReqLink set to true.
            Document confirmation = get(next(projects, "XrayZephyrImporterProjectPage.jspa", Map.of("CSV_project_key", "TCI",
                    "CSV_project_name", "Test case import", "mapReqLink", "true"), "XrayZephyrImporterConfirmationPage"));
            Document results = get(next(confirmation, "XrayZephyrImporterConfirmationPage.jspa", Map.of(), "XrayZephyrImportResultsPage"));
            // Get Results, clicked until the import is done
            String getResults = new URL(new URL(results.location()), results.selectFirst("button[formaction]").attr("formaction")).getFile();
            String progress = "";
            // Polls with an empty POST every 200 ms while the answer lacks "done":true; the answer
            // starts empty, so at least one poll runs, and the test fails once 60 s have passed.
            for (long until = System.currentTimeMillis() + 60_000; !progress.contains("\"done\":true"); Thread.sleep(200)) {
                assertTrue(progress, System.currentTimeMillis() < until);
                progress = read(send(getResults, "application/x-www-form-urlencoded", new byte[0]));
            }
            // The final progress must list no errors.
            assertTrue(progress, progress.contains("\"errorStatistics\":[]"));
        } finally {
            // Runs even when an assertion above fails.
            dropZephyrTables();
        }
        TestStepService steps = host.bean(TestStepService.class);
        // The steps follow ORDER_ID, not their ids: ids 12, 13 and 11 have orders 1, 2 and 3.
        assertEquals(List.of("Open the shop", "Add the book", "Pay"), steps.getIssueTestSteps(cart.getId()).stream().map(TestStep::getStep)
                .collect(Collectors.toList()));
        // For the cart test, the run is PASS with no defects; each step line is status, space,
        // empty comment, space and keys, so it has two spaces.
        assertEquals(List.of("PASS []", "PASS  []", "PASS  []", "PASS  []"), run(cart));
        // For the login test, the run is FAIL with the defect; step 15 (order 1) passed, and step
        // 14 (order 2) failed with its comment and the step defect.
        assertEquals(List.of("FAIL [" + bug.getKey() + "]", "PASS  []", "FAIL No welcome [" + bug.getKey() + "]"), run(login));
        // the cycle's execution, with the cycle's dates
        Issue execution = ComponentAccessor.getIssueManager().getIssueObject(
                host.bean(TestRunManager.class).getTestRunsForTestId(cart.getId()).get(0).getTestExecIssue());
        // Compared as a Date with the cycle's start.
        assertEquals(start, CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE).getValue(execution));
    }

    @Test
    public void aZephyrDateTimeValueOnAServerOutsideUtcIsTakenAsTheSameTimeInUtc() {
        // A date-time field of the test run in the shared project, the form the importer reads a
        // value into.
        CustomFieldBean executedAt = new CustomFieldBean("-1", "Executed at", "", null, host.project.getId(), CustomFieldType2.DATE_TIME,
                null, 0L, true, FieldEntity.TEST_RUN, false, List.of(), "");
        // Zephyr's value of a date-time field: 09:30 UTC, read on a server whose zone is UTC+9
        FieldValueSource zephyrValue = new FieldValueSource(1, null, null, null, Date.from(Instant.parse("2026-12-01T09:30:00Z")), null);
        // Saved and restored in finally, so the other tests in the same JVM keep the default zone.
        TimeZone serverZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // the value in the form the step and run fields store a date-time, in UTC
            assertEquals("2026-12-01T09:30Z", host.bean(CustomFieldsImporterService.class).getFieldValue(executedAt, zephyrValue));
        } finally {
            TimeZone.setDefault(serverZone);
        }
    }

    /**
     * The one run of the test as the test runs export reads it: its status and defects, then each step's status, comment
     * and defects; the public API reads the same step statuses.
     */
    private static List<String> run(Issue test) {
        // Exactly one run is expected per test, since each was scheduled once.
        List<TestRun> runs = host.bean(TestRunManager.class).getTestRunsForTestId(test.getId());
        assertEquals(1, runs.size());
        // The run as the transport bean factory builds it.
        TestRunCustomTestV2Bean run = host.bean(TransportBeanFactory.class).createTestRunCustomTestV2Bean(runs.get(0), null, null);
        // The step statuses of the export bean must equal those of the public API's v2 bean, in
        // the same order.
        assertEquals(run.getSteps().stream().map(TestStepResultBean::getStatus).collect(Collectors.toList()), host.bean(TestRunBeanFactory.class)
                .createV2Bean(runs.get(0)).getSteps().stream().map(TestStepResultBeanV2::getStatus).collect(Collectors.toList()));
        // First line: run status, a space and defect keys; then one line per step with status,
        // comment (empty when null) and defect keys.
        return Stream.concat(Stream.of(run.getStatus() + " " + keys(run.getDefects())), run.getSteps().stream()
                .map(step -> step.getStatus() + " " + StringUtils.defaultString(step.getComment()) + " " + keys(step.getDefects())))
                .collect(Collectors.toList());
    }

    /** The keys of the defects that the export links to. */
    private static List<String> keys(List<String> links) {
        // Keeps what follows the last slash of each link; a link without a slash gives an empty
        // string.
        return links.stream().map(link -> StringUtils.substringAfterLast(link, "/")).collect(Collectors.toList());
    }

    /** Zephyr's tables that the importer's entities read, with their columns; other job tests find none. */
    private static final Map<String, String> ZEPHYR_TABLES = Map.of(
            "TESTSTEP", "CREATED_BY,DATA,ISSUE_ID,MODIFIED_BY,ORDER_ID,RESULT,STEP",
            "CYCLE", "BUILD,CREATED_BY,DATE_CREATED,DESCRIPTION,END_DATE,ENVIRONMENT,MODIFIED_BY,MODIFIED_DATE,NAME,PROJECT_ID,SPRINT_ID,"
                    + "START_DATE,VERSION_ID",
            "SCHEDULE", "ACTUAL_EXECUTION_TIME,ASSIGNED_TO,COMMENT,CREATED_BY,CYCLE_ID,DATE_CREATED,ESTIMATED_TIME,EXECUTED_BY,EXECUTED_ON,"
                    + "EXECUTION_WORKFLOW_STATUS,FOLDER_ID,ISSUE_ID,LOGGED_TIME,MODIFIED_BY,MODIFIED_DATE,ORDER_ID,PROJECT_ID,STATUS,VERSION_ID",
            "STEP_RESULT", "COMMENT,CREATED_BY,EXECUTED_BY,EXECUTED_ON,MODIFIED_BY,PROJECT_ID,SCHEDULE_ID,STATUS,STEP_ID",
            "SCHEDULE_DEFECT", "DEFECT_ID,SCHEDULE_ID",
            "STEP_DEFECT", "DEFECT_ID,SCHEDULE_ID,STEP_ID,STEP_RESULT_ID",
            "FOLDER", "CREATED_BY,DATE_CREATED,DESCRIPTION,MODIFIED_BY,MODIFIED_DATE,NAME",
            "FOLDER_CYCLE_MAPPING", "CREATED_BY,CYCLE_ID,DATE_CREATED,FOLDER_ID,PROJECT_ID,SPRINT_ID,VERSION_ID",
            "ATTACHMENT", "AUTHOR,COMMENT,DATE_CREATED,ENTITY_ID,FILESIZE,FILE_NAME,MIMETYPE,PREVIEW_URL,TYPE");

    /**
     * IF EXISTS lets the drop succeed when the tables are absent, as before the first test.
     */
    private static void dropZephyrTables() {
        ZEPHYR_TABLES.keySet().forEach(table -> sql("DROP TABLE IF EXISTS \"AO_7DEABF_" + table + "\""));
    }

    /**
     * Quotes each column and puts one placeholder per value: columns ID,NAME with two values gives
     * ("ID","NAME") VALUES (?,?); the value count must match the column count.
     */
    private static void insert(String table, String columns, Object... values) {
        sql("INSERT INTO \"AO_7DEABF_" + table + "\" (\"" + columns.replace(",", "\",\"") + "\") VALUES ("
                + Stream.of(values).map(value -> "?").collect(Collectors.joining(",")) + ")", values);
    }

    /** Runs the statement with its values on the database of the plug-in's ActiveObjects, as Zephyr's tables sit there. */
    private static void sql(String statement, Object... values) {
        // The connection comes from the entity manager's provider of the plug-in's ActiveObjects
        // and is closed after the statement.
        try (java.sql.Connection connection = ActiveObjectsUtil.getEntityManager(host.bean(ActiveObjects.class)).getProvider().getConnection();
             PreparedStatement prepared = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based, so value i goes to placeholder i + 1.
                prepared.setObject(i + 1, values[i]);
            }
            prepared.execute();
        } catch (SQLException e) {
            // A SQL failure fails the test with the statement as its message.
            throw new AssertionError(statement, e);
        }
    }

    /** The page in the browser's session; it answers 200. */
    private Document get(String path) throws IOException {
        // No body means a GET; the page is read before asserting, so a failure shows it.
        HttpURLConnection call = send(path, null, null);
        String page = read(call);
        assertEquals(path + ": " + page, 200, call.getResponseCode());
        // The page's URL is its base URI, which later resolves the relative form actions.
        return Jsoup.parse(page, base + path);
    }

    /**
     * Clicks Next on the page's form of the action, with the values the user gave: the host redirects the browser to
     * the page of the alias with the importer's externalSystem; answers that page's path.
     */
    private String next(Document page, String action, Map<String, String> values, String alias) throws IOException {
        HttpURLConnection call = post(page, action, values);
        // Read before the body, since this response is not followed.
        String location = call.getHeaderField("Location");
        assertEquals(read(call), 302, call.getResponseCode());
        // The redirect must name the next alias and carry the page's externalSystem URL-encoded,
        // so the colon in a module key appears encoded.
        assertTrue(location, location.contains("/secure/" + alias + "!")
                && location.contains("externalSystem=" + URLEncoder.encode(page.selectFirst("input[name=externalSystem]").val(), "UTF-8")));
        // Answers only path and query, whether the header held a path or an absolute URL.
        return location.startsWith("/") ? location : new URL(location).getFile();
    }

    /**
     * Posts the page's form of the action as a browser does when its Next button is clicked: its fields as rendered, each
     * value the user gave in place of a field's (or added, for a box the user ticks), as the form's encoding asks; a
     * value of a file field is the file's text.
     */
    private HttpURLConnection post(Document page, String action, Map<String, String> values) throws IOException {
        // The form is chosen by its exact action attribute; formData answers the fields a browser
        // sends, such as checked boxes and selected options.
        FormElement form = (FormElement) page.selectFirst("form[action=" + action + "]");
        assertNotNull(page.html(), form);
        // previousBtn is left out, so the action sees a Next click and not a Back click.
        List<Connection.KeyVal> fields = form.formData().stream().filter(field -> !field.key().equals("previousBtn"))
                .collect(Collectors.toList());
        // A given value replaces the first field of its name, or is appended when the form has
        // none.
        values.forEach((name, value) -> fields.stream().filter(field -> field.key().equals(name)).findFirst()
                .ifPresentOrElse(field -> field.value(value), () -> fields.add(HttpConnection.KeyVal.create(name, value))));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String type;
        if ("multipart/form-data".equals(form.attr("enctype"))) {
            // The boundary contains the current nanoTime.
            String boundary = "----raven" + System.nanoTime();
            type = "multipart/form-data; boundary=" + boundary;
            for (Connection.KeyVal field : fields) {
                // A field is a file when the form has a file input of that name; an empty value
                // gets an empty filename, any other the name upload.csv, with the value as the
                // file's text.
                boolean file = form.selectFirst("input[type=file][name=" + field.key() + "]") != null;
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.key() + "\""
                        + (file ? "; filename=\"" + (field.value().isEmpty() ? "" : "upload.csv") + "\"\r\nContent-Type: text/csv" : "")
                        + "\r\n\r\n" + field.value() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The closing boundary ends with two dashes.
            body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } else {
            type = "application/x-www-form-urlencoded";
            body.writeBytes(fields.stream().map(field -> URLEncoder.encode(field.key(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(field.value(), StandardCharsets.UTF_8)).collect(Collectors.joining("&")).getBytes(StandardCharsets.UTF_8));
        }
        // The action is resolved against the page's URL, so a relative action posts to the right
        // path.
        return send(new URL(new URL(page.location()), action).getFile(), type, body.toByteArray());
    }

    /** A request of the browser: the administrator's basic auth, the session's cookie; keeps the cookie the host sets. */
    private HttpURLConnection send(String path, String type, byte[] body) throws IOException {
        HttpURLConnection call = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so next can check the 302 and its Location.
        call.setInstanceFollowRedirects(false);
        call.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("tcimporter:secret".getBytes(StandardCharsets.UTF_8)));
        // The first request has no cookie; later ones send back what the host set.
        if (session != null) {
            call.setRequestProperty("Cookie", session);
        }
        // A null body means a GET.
        if (body != null) {
            call.setRequestMethod("POST");
            call.setDoOutput(true);
            call.setRequestProperty("Content-Type", type);
            try (OutputStream out = call.getOutputStream()) {
                out.write(body);
            }
        }
        // Reading the header sends the request; only the name=value part before the first
        // semicolon is kept as the cookie.
        String cookie = call.getHeaderField("Set-Cookie");
        if (cookie != null) {
            session = cookie.split(";", 2)[0];
        }
        return call;
    }

    private static String read(HttpURLConnection call) throws IOException {
        // The response code triggers the request; below 400 the body is the input stream,
        // otherwise the error stream, and a null stream reads as an empty string.
        try (InputStream body = call.getResponseCode() < 400 ? call.getInputStream() : call.getErrorStream()) {
            return body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
