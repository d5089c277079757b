/*
 * Starts jobs of the plug-in the way the host or a user would, against one host rule shared by the
 * whole class, and checks what each job leaves behind. The HTTP tests post or get on a port the
 * host's launcher serves and expect a 401 licence refusal. The document tests store a Word
 * template, create a process, queue it, poll its status and read the stored .docx back with Apache
 * POI. The other tests publish a ProjectArchivedEvent and poll the run, pass one backup row to the
 * handler beans through handOver with the nested Backup as project, mapper and results, or call
 * the migration listener with an in-memory gateway. logIn runs before every test, so each acts as
 * host.tester.
 */
package com.soldara.raven;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.external.beans.ExternalCustomField;
import com.atlassian.jira.external.beans.ExternalProject;
import com.atlassian.jira.event.project.ProjectArchivedEvent;
import com.atlassian.jira.imports.project.ao.handler.PluggableImportAoEntityHandler;
import com.atlassian.jira.imports.project.core.BackupProject;
import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.imports.project.customfield.ExternalCustomFieldConfiguration;
import com.atlassian.jira.imports.project.customfield.ExternalCustomFieldOption;
import com.atlassian.jira.imports.project.mapper.CustomFieldOptionMapper;
import com.atlassian.jira.imports.project.mapper.ProjectImportIdMapper;
import com.atlassian.jira.imports.project.mapper.ProjectImportMapper;
import com.atlassian.jira.imports.project.mapper.SimpleProjectImportIdMapper;
import com.atlassian.jira.imports.project.mapper.SimpleProjectImportIdMapperImpl;
import com.atlassian.jira.imports.project.mapper.UserMapper;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.startup.InMemoryPermissionManager;
import com.atlassian.jira.startup.InMemoryProjectManager;
import com.atlassian.migration.app.AppCloudMigrationGateway;
import com.atlassian.migration.app.MigrationDetailsV1;
import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.soldara.raven.RavenTestHost.ReportPart;
import com.soldara.raven.appmigration.model.MigrationDataType;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.imports.project.OverviewHandler;
import com.soldara.raven.imports.project.ao.ImportTableType;
import com.soldara.raven.imports.project.validation.CustomTestTypeValidation;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.queue.ExportItemBean;
import com.soldara.raven.queue.ExportQueue;
import com.soldara.raven.rest.internal.document.generator.beans.ProcessCreateFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateBean;
import com.soldara.raven.rest.internal.document.generator.support.TemplateBeanFactory;
import com.soldara.raven.service.document.generator.DocumentStorageService;
import com.soldara.raven.service.document.generator.ProcessDeletionService;
import com.soldara.raven.service.document.generator.ProjectDeletionService;
import com.soldara.raven.service.TestPlanLinkCreator;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs whose start is the host's or a user's call into a part the descriptor now declares: the public API's first
 * version (over HTTP, the licence refusal), document generation, the archiving listeners, the project import handlers of a backup, the cloud migration listener, on the stand-in host started from the descriptor (needs the PostgreSQL of .ci/run).
 */
public class RavenJobsWithoutStartJobTest {

    /**
     * Used as the host project's key, as the project of the import's info part, in the execution
     * keys of the refused calls and as the default key of Backup.
     */
    private static final String PROJECT_KEY = "NOST";

    /**
     * A ClassRule is started once before the first test, so issues and templates that one test
     * creates stay for the tests after it; the four permissions are passed along with the project
     * key.
     */
    @ClassRule
    public static final RavenTestHost host = new RavenTestHost(PROJECT_KEY, "No start", "starter", "Starter", "starter@example.com",
                ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES,
                ProjectPermissions.ADMINISTER_PROJECTS);

    @Before
    public void logIn() {
        // Every test creates issues, templates and processes as this user, whose key and name
        // later steps pass on.
        host.logIn(host.tester);
    }

    @Test
    public void publicApiVersionOneIsServedBehindTheLicenceCheck() throws Exception {
        // The value serve returns is used as the port, with 0 passed in; each call below uses this
        // REST root.
        String base = "http://127.0.0.1:" + host.launcher.serve(0) + "/rest/raven/1.0";
        // a JUnit report with a pass and a fail and the execution's fields, as a CI server posts them
        HttpURLConnection imported = (HttpURLConnection) new URL(base + "/import/execution/multipart").openConnection();
        imported.setRequestMethod("POST");
        imported.setDoOutput(true);
        // The boundary declared here must match the "--XyZ" lines written into the body, and the
        // body must end with "--XyZ--".
        imported.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        // The stream is closed before assertRefused reads the response code, so the whole body is
        // sent first.
        try (OutputStream out = imported.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"result\"; filename=\"junit.xml\"\r\n"
                    + "Content-Type: application/xml\r\n\r\n" + RavenTestHost.resource("reports/junit.xml")
                    + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"info\"; filename=\"info.json\"\r\n"
                    + "Content-Type: application/json\r\n\r\n{\"fields\": {\"project\": {\"key\": \"" + PROJECT_KEY + "\"}}}"
                    + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The import is refused with a well-formed multipart body; the three calls that follow are
        // plain GETs, because no method is set on them, and they must be refused too.
        assertRefused(imported);
        // Each of these opens a fresh connection and does nothing with it until assertRefused
        // reads the response code, which sends the request.
        assertRefused((HttpURLConnection) new URL(base + "/testruns?testExecKey=" + PROJECT_KEY + "-1").openConnection());
        assertRefused((HttpURLConnection) new URL(base + "/execution/result?testExecKey=" + PROJECT_KEY + "-1").openConnection());
        assertRefused((HttpURLConnection) new URL(base + "/api/testrun?testExecIssueKey=" + PROJECT_KEY + "-1").openConnection());
    }

    @Test
    public void uploadedWordTemplateExportsTwoTestsToDocx() throws Exception {
        // These bytes are used only for the HTTP upload; the export below builds its own template
        // from the same two paragraphs.
        byte[] template = wordTemplate("${Key}: ${Summary}", "#{for teststeps}${TestSteps[n].Action};#{end}");
        // a name of its own: the database keeps the templates of earlier runs
        ReportPart name = new ReportPart("name", "Tests document " + System.nanoTime());
        // These parts carry the same values that exportedDocx later passes to TemplateBeanFactory.
        ReportPart scopes = new ReportPart("scopes", "[2]");
        ReportPart formats = new ReportPart("outputFormats", "[\"docx\"]");
        ReportPart format = new ReportPart("defaultOutputFormat", "docx");
        ReportPart project = new ReportPart("projectId", String.valueOf(host.project.getId()));

        // over HTTP the upload answers the licence refusal
        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:" + host.launcher.serve(0)
                + "/rest/raven/1.0/docgen/templates").openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = upload.getOutputStream()) {
            // Each text field becomes its own form part with no content type; the file part
            // follows them and carries the raw .docx bytes between its headers and the closing
            // boundary.
            for (ReportPart part : List.of(name, scopes, formats, format, project)) {
                out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + part.getName() + "\"\r\n\r\n" + part.getValue()
                        + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"tests.docx\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(template);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The upload is refused even though it carries a template, so nothing is stored over HTTP.
        assertRefused(upload);

        // behind the check: the form the resource reads, stored by the template service, exported through the queue
        Issue login = host.createManualTest("Logs in", "Open the login page", "Submit the credentials");
        Issue logout = host.createManualTest("Logs out", "Press log out");
        // Each issue yields two paragraphs, each ending in a newline: "KEY: Summary", then the
        // actions with a ';' after each one, for example "Open the login page;Submit the
        // credentials;" for the first test.
        assertEquals(login.getKey() + ": Logs in\nOpen the login page;Submit the credentials;\n" + logout.getKey()
                + ": Logs out\nPress log out;\n", exportedDocx("key in (" + login.getKey() + ", " + logout.getKey() + ")",
                "${Key}: ${Summary}", "#{for teststeps}${TestSteps[n].Action};#{end}"));
    }

    @Test
    public void wordTemplateOfATestPlanListsTheTestsOfThePlan() throws Exception {
        Issue login = host.createManualTest("Signs in", "Open the sign-in page");
        Issue logout = host.createManualTest("Signs out", "Press sign out");
        Issue plan = host.createIssue(RavenIssueType.TESTPLAN, "Sign-in plan");
        // Linking puts both tests in the plan, so the template's loop over tests sees them.
        host.bean(TestPlanLinkCreator.class).createTestPlanLinks(plan, List.of(login, logout));

        // Expected text: the plan key in the first paragraph, then one paragraph holding "KEY:
        // Summary;" for each linked test, with login before logout.
        assertEquals(plan.getKey() + "\n" + login.getKey() + ": Signs in;" + logout.getKey() + ": Signs out;\n",
                exportedDocx("key = " + plan.getKey(), "${Key}", "#{for tests}${Tests[n].Key}: ${Tests[n].Summary};#{end}"));
    }

    @Test
    public void wordTemplateLeavesTheResolutionDateOfAnUnresolvedTestEmpty() throws Exception {
        Issue test = host.createManualTest("Stays open", "Open the page");

        // The test is never resolved, so the expected text has nothing between the brackets, as in
        // "NOST-5: []".
        assertEquals(test.getKey() + ": []\n", exportedDocx("key = " + test.getKey(), "${Key}: [${ResolutionDate}]"));
    }

    /** The text of the document that a Word template of the paragraphs exports, through the queue, for the issues of the JQL. */
    private static String exportedDocx(String jql, String... paragraphs) throws Exception {
        // The nanoTime suffix makes the name unique, so the filter below finds this call's
        // template and not one stored by an earlier run.
        ReportPart name = new ReportPart("name", "Exported document " + System.nanoTime());
        ReportPart project = new ReportPart("projectId", String.valueOf(host.project.getId()));
        // This is the bean whose createTemplates and getTemplates store and list templates here.
        ProjectDeletionService templates = host.bean(ProjectDeletionService.class);
        // The template file goes in as a part named "doc.docx" holding the built document; the
        // null arguments leave the other form fields empty.
        templates.createTemplates(List.of(TemplateBeanFactory.toTemplateCreateFormBean(name, null, new ReportPart("scopes", "[2]"),
                null, new ReportPart("defaultOutputFormat", "docx"), null, new ReportPart("doc.docx", wordTemplate(paragraphs)),
                new ReportPart("outputFormats", "[\"docx\"]"), project, null)));
        // Matches on the exact name; an AssertionError is thrown if the template was not stored.
        TemplateBean stored = templates.getTemplates(host.project.getId()).stream()
                .filter(t -> name.getValue().equals(t.getName())).findFirst().orElseThrow(AssertionError::new);
        ProcessDeletionService processes = host.bean(ProcessDeletionService.class);
        // The returned id names the process; the queue item, the status polling and the output
        // file name all use it.
        String processId = processes.createProcess(new ProcessCreateFormBean(stored.getId(), "docx", "doc",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", jql, null, 2L, null), host.tester);
        // The item repeats the template, JQL and format of the process, with an empty cookie list;
        // the queue does the export in the background, so the loop below waits for it.
        host.bean(ExportQueue.class).add(ExportItemBean.Builder.create().processId(processId).jql(jql).outputFormat("docx")
                .templateId(stored.getId()).cookies(List.of()).build());

        // Polls every 200 ms for up to 60 seconds.
        long waitUntil = System.currentTimeMillis() + 60_000;
        while (!"FINISHED".equals(processes.getProcess(processId).getStatus()) && System.currentTimeMillis() < waitUntil) {
            // Fails at once if the status turns to ABORTED, with the process's message as the
            // failure text, instead of waiting out the full minute.
            assertNotEquals(processes.getProcess(processId).getMessage(), "ABORTED", processes.getProcess(processId).getStatus());
            Thread.sleep(200);
        }
        // The loop also stops on timeout, so this assert turns a timeout into a failure.
        assertEquals("FINISHED", processes.getProcess(processId).getStatus());
        // The export is stored as "<processId>.docx"; getText returns the document's paragraphs,
        // each followed by a newline.
        try (XWPFWordExtractor document = new XWPFWordExtractor(new XWPFDocument(
                new FileInputStream(host.bean(DocumentStorageService.class).getDocumentFile(processId + ".docx"))))) {
            return document.getText();
        }
    }

    @Test
    public void archivingAProjectInTheHostArchivesTheRunsOfItsIssues() throws Exception {
        // The casts succeed only if the host's components are the in-memory classes, which add
        // createProject, setArchived and grant.
        InMemoryProjectManager projects = (InMemoryProjectManager) ComponentAccessor.getComponent(ProjectManager.class);
        Project archivedProject = projects.createProject("ARCH", "Archived", host.tester.getName());
        InMemoryPermissionManager permissions = (InMemoryPermissionManager) ComponentAccessor.getComponent(PermissionManager.class);
        // The tester gets browse and create rights in the new project before any issue is created
        // in it.
        permissions.grant(ProjectPermissions.BROWSE_PROJECTS, archivedProject, host.tester);
        permissions.grant(ProjectPermissions.CREATE_ISSUES, archivedProject, host.tester);
        // The lambda moves the issue into the new project instead of the host project.
        Issue execution = host.createIssue(RavenIssueType.TESTEXECUTION, "Archived execution",
                input -> input.setProjectId(archivedProject.getId()));
        Issue test = host.createIssue(RavenIssueType.TEST, "Archived test", input -> input.setProjectId(archivedProject.getId()));
        TestRun run = host.addToExecution(execution, test);
        // A new run starts with "N" as its archived flag; the test waits for it to turn to "Y".
        assertEquals("N", run.getArchived());

        // the host archives the project and publishes the event; the listener archives the runs in the background
        projects.setArchived(archivedProject, true);
        ComponentAccessor.getComponent(EventPublisher.class).publish(new ProjectArchivedEvent(archivedProject, host.tester));

        TestRunManager runs = host.bean(TestRunManager.class);
        // Polls every 200 ms for up to 30 seconds, because the runs are archived in the
        // background.
        long waitUntil = System.currentTimeMillis() + 30_000;
        while (!"Y".equals(runs.getTestRunById(run.getID()).getArchived()) && System.currentTimeMillis() < waitUntil) {
            Thread.sleep(200);
        }
        // A timeout leaves the flag at "N", which fails here.
        assertEquals("Y", runs.getTestRunById(run.getID()).getArchived());
    }

    @Test
    public void backupTestRunRowHandedToTheDeclaredHandlerIsRestoredBetweenTheImportedIssues() throws Exception {
        Issue execution = host.createIssue(RavenIssueType.TESTEXECUTION, "Restored execution");
        Issue test = host.createIssue(RavenIssueType.TEST, "Restored test");
        // the backup's issue ids 9001 and 9002 were imported by the host as these two issues (same keys)
        Backup backup = new Backup(Map.of("9001", execution, "9002", test));
        // The row is a test run row, under the name of the plug-in's test run table.
        String table = ImportTableType.TEST_RUN.getTableName();
        // The row stores the numeric id of the host's PASS status, so the restored run can be
        // compared with it.
        int passed = host.bean(TestStatusManager.class).getStatus("PASS").getId();
        // TEST_EXEC_ISSUE and TEST_ISSUE_ID hold the backup ids, which Backup's issue mapper turns
        // into the host ids; USER is the tester's key, which the identity UserMapper keeps; the
        // map is a mutable copy of Map.of.
        Map<String, Object> row = new HashMap<>(Map.of("ID", 77L, "RANK", 1L, "TEST_EXEC_ISSUE", 9001L, "TEST_ISSUE_ID", 9002L,
                "STATUS", (long) passed, "COMMENT", "restored", "USER", host.tester.getKey()));

        // the host hands each row of the plug-in's tables to the declared handlers of the table: the pre-import
        // handlers (checks) in a first pass over the backup, the import handlers in a second
        Collection<PluggableImportAoEntityHandler> handlers =
                host.launcher.getContext().getBeansOfType(PluggableImportAoEntityHandler.class).values();
        // Each pass returns the number of handlers of its kind that claimed the table.
        int checked = handOver(handlers, true, backup, table, row);
        int handled = handOver(handlers, false, backup, table, row);

        // Exactly one check handler and one import handler must claim the test run table.
        assertEquals(1, checked);
        assertEquals(1, handled);
        // The run is looked up by the host's own execution and test, which shows the backup ids
        // were mapped.
        TestRun run = host.bean(TestRunManager.class).findTestRun(execution, test);
        assertNotNull("the backup's run was not restored", run);
        assertEquals(passed, run.getStatus());
        assertEquals("restored", run.getComment());
        // The handler registers a mapper named from a prefix, the table name and "-test-run",
        // which maps the row's old id 77 to the new run's id.
        assertEquals(String.valueOf(run.getID()), backup.getNamedIdMapper(
                "com.soldara.plugins.xray" + table + "-test-run").getMappedId("77"));
        // Results are keyed by count, so a result for one restored row must have been added.
        assertTrue(backup.results.toString(), backup.results.containsKey(1L));
    }

    @Test
    public void testTypeCheckOfABackupProjectNotYetOnTheHostReportsTheOptionsTheHostsFieldLacks() throws Exception {
        CustomField testType = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
        // the backup's project NEWP, not on the host yet, has a Test Type option that the host's field lacks
        ExternalCustomFieldConfiguration config = new ExternalCustomFieldConfiguration(
                new ExternalCustomField("1", testType.getName(), testType.getCustomFieldType().getKey()), null, "10");
        // No issues are mapped; the project key NEWP and the one option "Exploratory" (id "100")
        // are all the check sees.
        Backup backup = new Backup(Map.of(), "NEWP", Map.of(config, List.of(new ExternalCustomFieldOption("100", "Exploratory"))));

        // Only the check pass runs, with an empty row; the check reads the options from the backup
        // and not from the row.
        handOver(host.launcher.getContext().getBeansOfType(PluggableImportAoEntityHandler.class).values(), true, backup,
                ImportTableType.CUSTOM_TEST_TYPE.getTableName(), Map.of());

        // The check's messages are stored in the overview kept for this backup, under the test
        // type validation key.
        Map<?, ?> messages = OverviewHandler.getOverview(backup).get(CustomTestTypeValidation.TEST_TYPES_VALIDATION_KEY, HashMap.class);
        // Each key is "field name:option", so exactly one message is expected, for the option the
        // host field lacks.
        assertEquals(Set.of(testType.getName() + ":Exploratory"), messages.keySet());
    }

    @Test
    public void migrationListenerCalledAsTheHostCallsItExportsTheProjectsTestsWithTheirStepsAndVersions() throws Exception {
        Issue test = host.createManualTest("Migrated test", "Open the migrated page", "Press the migrated button");
        TestVersionManager versions = host.bean(TestVersionManager.class);
        // The test then has two versions, the first one and "Second draft"; orElseThrow fails if
        // none is created.
        versions.create(test, "Second draft", false).orElseThrow(AssertionError::new);
        // Uploads are kept as "transferId/label"; computeIfAbsent hands back the same buffer when
        // a label is opened again, so writes to it add up.
        Map<String, ByteArrayOutputStream> uploaded = new ConcurrentHashMap<>();
        AppCloudMigrationGateway gateway = new AppCloudMigrationGateway() {
            @Override
            public OutputStream createAppData(String transferId, String label) {
                return uploaded.computeIfAbsent(transferId + "/" + label, l -> new ByteArrayOutputStream());
            }

            @Override
            public PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize) {
                // The listener may ask only for project mappings.
                assertEquals("jira:project", namespace);
                return new PaginatedMapping() {
                    private int page;

                    @Override
                    public boolean next() {
                        // Returns true on the first call and false after it, so there is exactly
                        // one page.
                        return page++ == 0;
                    }

                    @Override
                    public Map<String, String> getMapping() {
                        // Maps the host project's id to a cloud id, which tells the listener which
                        // project to export.
                        return Map.of(String.valueOf(host.project.getId()), "cloud-10000");
                    }
                };
            }
        };

        // the host finds the plug-in's listener among its exported components and calls it when a transfer starts
        ComponentAccessor.getOSGiComponentInstanceOfType(DiscoverableListener.class)
                .onStartAppMigration(gateway, "transfer-1", new MigrationDetailsV1());

        assertTrue(uploaded.keySet().toString(), uploaded.containsKey("transfer-1/MANIFEST"));
        // Every upload whose label starts with the test data type's key is a zip; their texts are
        // joined into one string for the searches below.
        String tests = uploaded.entrySet().stream().filter(e -> e.getKey().startsWith("transfer-1/" + MigrationDataType.TEST.getKey()))
                .map(e -> unzip(e.getValue().toByteArray())).collect(Collectors.joining());
        assertTrue(tests, tests.contains("\"issueId\":" + test.getId()));
        assertTrue(tests, tests.contains("Open the migrated page") && tests.contains("Press the migrated button"));
        // each of the test's versions carries its own position among them, in the order of their ranks
        List<Integer> indexes = versions.getTestVersions(test.getId()).stream()
                .map(version -> Pattern.compile("\\{\"id\":" + version.getID() + ",\"name\":\"" + version.getName() + "\"[^}]*\"index\":(\\d+)").matcher(tests))
                .map(matcher -> matcher.find() ? Integer.valueOf(matcher.group(1)) : null)
                .collect(Collectors.toList());
        // The two versions in rank order must carry indexes 1 and 2, so the positions count from
        // one.
        assertEquals(List.of(1, 2), indexes);
    }

    private static int handOver(Collection<PluggableImportAoEntityHandler> handlers, boolean preImport, Backup backup,
            String table, Map<String, Object> row) throws Exception {
        // Counts only the handlers that claim the table, not all handlers that are set up.
        int handled = 0;
        for (PluggableImportAoEntityHandler handler : handlers) {
            // Handlers in a package ending in ".validation" run only in the pre-import pass, all
            // others only in the import pass.
            if (handler.getClass().getPackage().getName().endsWith(".validation") != preImport) {
                continue;
            }
            handler.setBackupProject(backup);
            // The method reference maps an old issue id to the key of the mapped host issue, or
            // null when the backup has no such issue.
            handler.setBackupSystemInformation(backup::key);
            handler.setProjectImportMapper(backup);
            handler.setProjectImportResults(backup);
            // Every handler of the pass is set up and started, even one that then turns out not to
            // claim the table.
            handler.startDocument();
            if (handler.handlesEntity(table)) {
                handler.handleEntity(table, row);
                // The table is ended right after its single row, so a handler that writes when a
                // table ends does so here.
                handler.endTable(table);
                handled++;
            }
        }
        return handled;
    }

    private static void assertRefused(HttpURLConnection call) throws IOException {
        // getResponseCode sends the request; the URL is the failure text, so a failing call shows
        // which endpoint answered.
        assertEquals(call.getURL().toString(), 401, call.getResponseCode());
        // A 4xx answer puts its body in the error stream, not the input stream.
        String body = new String(call.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("No license is installed for Raven."));
    }

    /** A Word document of the paragraphs. */
    private static byte[] wordTemplate(String... paragraphs) throws IOException {
        // Each paragraph becomes one paragraph with one run; with no paragraphs the document is
        // empty.
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String paragraph : paragraphs) {
                document.createParagraph().createRun().setText(paragraph);
            }
            document.write(out);
            return out.toByteArray();
        }
    }

    /** The text of the entries of a zip. */
    private static String unzip(byte[] zip) {
        StringBuilder text = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // The entries' texts are joined in order with no separator between them.
            while (in.getNextEntry() != null) {
                text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // Wrapped unchecked so the method can be used in the stream's map.
            throw new UncheckedIOException(e);
        }
        return text.toString();
    }

    /** The host's view of a backup project during its import: its issues, id mappers and results. */
    private static final class Backup implements BackupProject, ProjectImportMapper, ProjectImportResults {
        /**
         * Keys are the backup's old issue ids, values the host issues they were imported as.
         */
        private final Map<String, Issue> issues;
        /**
         * Handlers add their own mappers here by name, and the test reads them back.
         */
        private final Map<String, ProjectImportIdMapper> mappers = new HashMap<>();
        private final SimpleProjectImportIdMapperImpl issueMapper = new SimpleProjectImportIdMapperImpl();
        /**
         * Maps a result's count to its i18n key; a second result with the same count replaces the
         * first.
         */
        private final Map<Long, String> results = new HashMap<>();
        private final String projectKey;
        private final Map<ExternalCustomFieldConfiguration, List<ExternalCustomFieldOption>> options;

        Backup(Map<String, Issue> issues) {
            // The host project's key, with no custom field options.
            this(issues, PROJECT_KEY, Map.of());
        }

        /** A backup of the project of the key, with the options of its custom field configurations. */
        Backup(Map<String, Issue> issues, String projectKey, Map<ExternalCustomFieldConfiguration, List<ExternalCustomFieldOption>> options) {
            this.issues = issues;
            this.projectKey = projectKey;
            this.options = options;
            // Fills the issue mapper once, from each old id to the string id of the host issue.
            issues.forEach((oldId, issue) -> issueMapper.mapValue(oldId, String.valueOf(issue.getId())));
        }

        String key(String oldIssueId) {
            return issues.containsKey(oldIssueId) ? issues.get(oldIssueId).getKey() : null;
        }

        @Override
        public ExternalProject getProject() {
            // A new project each call, which always carries the host project's id, even when the
            // key is NEWP.
            ExternalProject project = new ExternalProject();
            project.setKey(projectKey);
            project.setId(String.valueOf(host.project.getId()));
            return project;
        }

        @Override
        public Collection<ExternalCustomFieldConfiguration> getCustomFields() {
            return options.keySet();
        }

        @Override
        public boolean containsIssue(String id) {
            return issues.containsKey(id);
        }

        @Override
        public ProjectImportIdMapper getNamedIdMapper(String name) {
            return mappers.get(name);
        }

        @Override
        public void putNamedIdMapper(String name, ProjectImportIdMapper mapper) {
            mappers.put(name, mapper);
        }

        @Override
        public SimpleProjectImportIdMapper getProjectMapper() {
            SimpleProjectImportIdMapperImpl projects = new SimpleProjectImportIdMapperImpl();
            // The project id maps to itself, so handlers find the host project under the backup's
            // project id.
            projects.mapValue(getProject().getId(), getProject().getId());
            return projects;
        }

        @Override
        public SimpleProjectImportIdMapper getIssueMapper() {
            return issueMapper;
        }

        @Override
        public SimpleProjectImportIdMapper getChangeGroupMapper() {
            // A new, empty mapper each call, so nothing stored in it is kept.
            return new SimpleProjectImportIdMapperImpl();
        }

        @Override
        public CustomFieldOptionMapper getCustomFieldOptionMapper() {
            // Only getParentOptions returns data, the options whose configuration's field config
            // id matches; every other method gives an empty list or null.
            return new CustomFieldOptionMapper() {
                @Override
                public Collection<ExternalCustomFieldOption> getParentOptions(String configurationId) {
                    return options.entrySet().stream().filter(e -> e.getKey().getFieldConfigId().equals(configurationId))
                            .flatMap(e -> e.getValue().stream()).collect(Collectors.toList());
                }

                @Override
                public Collection<String> getRequiredOldIds() {
                    return Collections.emptyList();
                }

                @Override
                public String getMappedId(String oldId) {
                    return null;
                }

                @Override
                public String getKey(String oldId) {
                    return null;
                }

                @Override
                public Collection<String> getAllMappedIds() {
                    return Collections.emptyList();
                }
            };
        }

        @Override
        public UserMapper getUserMapper() {
            // Old user keys are kept unchanged, so the row's USER must already be a host key.
            return oldUserKey -> oldUserKey;
        }

        @Override
        public void addResult(long count, String i18nKey) {
            results.put(count, i18nKey);
        }

        @Override
        public void addError(String error) {
            // Any error a handler reports fails the test at once, with the handler's message.
            throw new AssertionError(error);
        }
    }
}
