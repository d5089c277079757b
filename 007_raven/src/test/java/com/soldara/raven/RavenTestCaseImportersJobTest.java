package com.soldara.raven;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.TemporaryAttachmentsMonitorLocator;
import com.atlassian.jira.issue.attachment.TemporaryAttachment;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugins.importer.imports.importer.JiraDataImporter;
import com.atlassian.jira.plugins.importer.web.AbstractImporterController;
import com.atlassian.jira.plugins.importer.web.ImportProcessBean;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.startup.InMemoryGlobalPermissionManager;
import com.atlassian.jira.startup.InMemoryJiraDataImporter;
import com.soldara.raven.csvimport.CsvImportConfig;
import com.soldara.raven.csvimport.web.XrayCSVSetupPage;
import com.soldara.raven.hpqcimport.web.HPQCSetupPage;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.zephyrimport.ImportContext;
import com.soldara.raven.zephyrimport.web.XrayZephyrImporterSetupPage;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import webwork.action.ActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The test case importers as the host's importer plug-in runs them: each importer module of the descriptor gives the
 * controller that its wizard pages find by the module's complete key (their externalSystem), the setup page hands
 * the controller its settings, kept in the user's session, and the controller's data bean goes to the host's
 * importer engine (the stand-in's), as an administrator of the host.
 */
public class RavenTestCaseImportersJobTest {

    private static final String CSV_IMPORTER = "com.soldara.plugins.xray:XRayCSVImporter";
    private static final String HPQC_IMPORTER = "com.soldara.plugins.xray:HPQCImporter";
    private static final String ZEPHYR_IMPORTER = "com.soldara.plugins.xray:XrayZephyrImporter";

    @ClassRule
    public static final RavenTestHost host = new RavenTestHost("TCI", "Test case import", "tcimporter", "Test Case Importer",
            "tcimporter@example.com", ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES,
            ProjectPermissions.EDIT_ISSUES, ProjectPermissions.ADMINISTER_PROJECTS);

    @BeforeClass
    public static void administrator() {
        ((InMemoryGlobalPermissionManager) ComponentAccessor.getComponent(GlobalPermissionManager.class))
                .grant(GlobalPermissionKey.ADMINISTER, host.tester);
    }

    @Before
    public void logInWithANewSession() {
        host.logIn(host.tester);
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpSession.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            attributes.put((String) args[0], args[1]);
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    if ("getSession".equals(method.getName())) {
                        return session;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        ActionContext.setRequest(request);
        ActionContext.setParameters(new HashMap<>());
    }

    /** The request ends: the host's action context holds it no more. */
    @After
    public void endTheRequest() {
        ActionContext.setRequest(null);
        ActionContext.setParameters(new HashMap<>());
    }

    @Test
    public void aCsvOfThreeTestsImportedThroughTheCsvImporterMakesThreeTestsWithTheirSteps() throws Exception {
        // the upload of the file, kept as a temporary attachment of the session
        File csv = new File(getClass().getClassLoader().getResource("csvimport/three-manual-tests.csv").toURI());
        ComponentAccessor.getComponent(TemporaryAttachmentsMonitorLocator.class).get(true)
                .add(1L, new TemporaryAttachment(1L, null, csv, csv.getName(), "text/csv"));

        XrayCSVSetupPage setup = page(XrayCSVSetupPage.class, CSV_IMPORTER);
        setup.setFiletoconvert("1");
        setup.setCsvDelim(";");
        setup.setListDelim(",");
        setup.setFileEncoding(StandardCharsets.UTF_8.name());
        assertEquals(setup.getErrors().toString(), "success", setup.execute());

        // what the project and field mapping pages set on the import's settings
        AbstractImporterController controller = AbstractImporterController.getController(CSV_IMPORTER);
        CsvImportConfig config = (CsvImportConfig) controller.getImportProcessBeanFromSession().getConfigBean();
        config.setProject(host.project.getKey(), host.project.getName(), null, null);
        config.getImporter().parseHeaders(setup.getAttachPath(), ";", StandardCharsets.UTF_8.name());
        Map<String, String[]> mappings = new HashMap<>();
        mappings.put("TCID", new String[]{"Test Case Identifier"});
        mappings.put("Summary", new String[]{"summary"});
        mappings.put("Action", new String[]{"Action"});
        mappings.put("Data", new String[]{"Data"});
        mappings.put("Result", new String[]{"Expected Result"});
        config.updateFieldMappings(mappings);
        config.getImporter().applyMappings(mappings, host.bean(RavenFieldManager.class).listProjectFields(host.project, FieldEntity.TEST_STEP));

        // the host's importer runs the controller's data bean
        InMemoryJiraDataImporter importer = (InMemoryJiraDataImporter) ComponentAccessor.getComponent(JiraDataImporter.class);
        importer.setDataBean(controller.createDataBean());
        InMemoryJiraDataImporter.Report report = importer.doImport(host.tester);

        assertTrue(report.toString(), report.getFailures().isEmpty());
        List<Issue> made = report.getCreatedIssueKeys().stream().map(ComponentAccessor.getIssueManager()::getIssueObject)
                .collect(Collectors.toList());
        assertEquals(List.of("Add an item to the cart", "Remove an item from the cart", "Pay for the cart"),
                made.stream().map(Issue::getSummary).collect(Collectors.toList()));
        String testTypeId = host.bean(RavenIssueTypeService.class).findIssueType(RavenIssueType.TEST).getId();
        assertTrue(made.stream().allMatch(test -> testTypeId.equals(test.getIssueTypeId())));
        TestStepService steps = host.bean(TestStepService.class);
        assertEquals(List.of(List.of("Click Add on the item", "", "The cart holds the item"),
                        List.of("Click Remove on the item", "", "The cart is empty"),
                        List.of("Click Pay", "card 4111", "The order is confirmed")),
                made.stream().flatMap(test -> steps.getIssueTestSteps(test).stream())
                        .map(step -> List.of(step.getStep(), step.getData(), step.getExpectedResult())).collect(Collectors.toList()));
    }

    @Test
    public void anHpAlmSetupWhoseServerDoesNotAnswerIsRefusedAndStartsNoImport() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HPQCSetupPage setup = page(HPQCSetupPage.class, HPQC_IMPORTER);
        setup.setHpqcHost("127.0.0.1");
        setup.setHpqcPort(String.valueOf(closedPort));
        setup.setHpqcDomain("DEFAULT");
        setup.setHpqcProject("Shop");
        setup.setHpqcUsername("alm");
        setup.setHpqcPassword("secret");

        assertEquals("input", setup.execute());
        assertEquals(setup.getErrors().toString(), "Failed to connect to HP QC/ALM.", setup.getErrors().get("hpqcConnectionError"));
        assertNull(AbstractImporterController.getController(HPQC_IMPORTER).getImportProcessBeanFromSession());
    }

    @Test
    public void theZephyrSetupKeepsANewImportInTheSession() throws Exception {
        XrayZephyrImporterSetupPage setup = page(XrayZephyrImporterSetupPage.class, ZEPHYR_IMPORTER);
        assertEquals("input", setup.doDefault());

        assertEquals(setup.getErrors().toString(), "success", setup.execute());
        ImportProcessBean bean = AbstractImporterController.getController(ZEPHYR_IMPORTER).getImportProcessBeanFromSession();
        assertTrue(String.valueOf(bean), bean != null && bean.getConfigBean() instanceof ImportContext);
    }

    /** The wizard page of the importer, created as the host creates an action for a request. */
    private static <T extends com.atlassian.jira.plugins.importer.web.ImporterProcessSupport> T page(Class<T> type, String externalSystem) {
        T page = type.cast(host.launcher.getContext().getAutowireCapableBeanFactory()
                .createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
        page.setExternalSystem(externalSystem);
        return page;
    }
}
