package com.soldara.raven;

import com.atlassian.jira.bc.issue.link.IssueLinkTypeService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugins.importer.external.beans.ExternalCustomFieldValue;
import com.atlassian.jira.plugins.importer.external.beans.ExternalIssue;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.plugins.importer.imports.importer.ImportLogger;
import com.atlassian.jira.plugins.importer.imports.importer.JiraDataImporter;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.startup.InMemoryJiraDataImporter;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.atlassian.license.validator.LicenseValidationStatus;
import com.soldara.raven.beans.customfields.ColumnMappingBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.FieldOptionMappingBean;
import com.soldara.raven.beans.customfields.ImportStepsTableBean;
import com.soldara.raven.beans.customfields.MappedOptionBean;
import com.soldara.raven.beans.customfields.StepsTableBean;
import com.soldara.raven.beans.customfields.mapping.ColumnMappingValidationBean;
import com.soldara.raven.beans.customfields.mapping.InvalidCustomFieldValuesBean;
import com.soldara.raven.beans.export.TestBean;
import com.soldara.raven.csvimport.CsvImportConfig;
import com.soldara.raven.csvimport.CsvImporter;
import com.soldara.raven.csvimport.DateFormatConfig;
import com.soldara.raven.csvimport.TestCaseCsvImporter;
import com.soldara.raven.csvimport.attachment.AttachmentImportHelper;
import com.soldara.raven.csvimport.web.XrayCSVSetupPage;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.ManualTestStepsCustomField;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.exception.BeanImportException;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.LicenseStatus;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.rest.api.v2.teststep.beans.TestStepBeanV2;
import com.soldara.raven.service.ColumnMappingValidator;
import com.soldara.raven.service.NumberValueFormatter;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenFieldConfigService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.RavenIssueExportManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRepositoryPermissionService;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.service.TestTypeService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.service.project.PriorityService;
import com.soldara.raven.service.testdefinition.CucumberDefinitionManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.servlet.ExportManualTestStepsServlet;
import com.soldara.raven.servlet.ExportTestDefinitionServlet;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the import of tests from a CSV file and the export of a test as a feature file on the stand-in host
 * started from the descriptor (needs the PostgreSQL of .ci/run). The CSV tests check what the plug-in's data bean
 * hands to the host's import engine (one Test issue per test case identifier, with its rows as the Manual Test
 * Steps value) and what the stand-in engine makes of it (the Tests with their summaries and steps).
 * The export servlets of the descriptor get a GET through their service method, as the host sends it; the
 * stand-in host holds no licence for the plug-in, so their exports end in the licence refusal.
 */
public class RavenImportExportJobTest {

    private static final String PROJECT_KEY = "IMEX";
    private static final String CSV_DELIMITER = ";";
    private static final String LIST_DELIMITER = ",";
    private static final String ENCODING = StandardCharsets.UTF_8.name();

    @ClassRule
    public static final RavenTestHost host = new RavenTestHost(PROJECT_KEY, "Import and export", "importer", "Importer", "importer@example.com",
                ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES,
                ProjectPermissions.ADMINISTER_PROJECTS);

    @Before
    public void logIn() {
        host.logIn(host.tester);
    }

    @Test
    public void csvImportHandsOutOneTestPerIdentifierWithItsManualSteps() throws Exception {
        String csv = resourcePath("csvimport/two-manual-tests.csv");
        CsvImporter parser = newCsvImporter();
        assertEquals(Optional.empty(), parser.validate(csv, CSV_DELIMITER, ENCODING));
        parser.parseHeaders(csv, CSV_DELIMITER, ENCODING);

        // The wizard's pages: project mapping, then field mapping (which groups the rows by identifier).
        CsvImportConfig config = newConfig(parser);
        config.setProject(PROJECT_KEY, host.project.getName(), null, null);
        mapColumns(config, parser);

        TestCaseCsvImporter dataBean = newDataBean(config);
        List<String> warnings = new ArrayList<>();
        ImportLogger log = logger(warnings);
        ExternalProject target = dataBean.getAllProjects(log).iterator().next();
        target.setJiraId(host.project.getId());
        assertEquals(2, dataBean.getTotalIssues(null, log));

        List<ExternalIssue> handedOut = new ArrayList<>();
        dataBean.getIssuesIterator(target, log).forEachRemaining(handedOut::add);
        assertEquals(warnings.toString(), 2, handedOut.size());
        String testTypeId = host.bean(RavenIssueTypeService.class).findIssueType(RavenIssueType.TEST).getId();
        for (ExternalIssue issue : handedOut) {
            assertEquals(testTypeId, issue.getIssueType());
        }
        assertEquals(List.of(
                        List.of("Open the sign-in page", "", "The form is shown"),
                        List.of("Enter alice and her password", "alice/secret", "The home page is shown")),
                manualSteps(handedOut.get(0)));
        assertEquals(List.of(List.of("Click Sign out", "", "The sign-in page is shown")), manualSteps(handedOut.get(1)));
    }

    @Test
    public void csvImportOfThreeRowsIsMadeIntoThreeTestsWithTheirStepsByTheHostsImporter() throws Exception {
        String csv = resourcePath("csvimport/three-manual-tests.csv");
        CsvImporter parser = newCsvImporter();
        parser.parseHeaders(csv, CSV_DELIMITER, ENCODING);
        CsvImportConfig config = newConfig(parser);
        config.setProject(PROJECT_KEY, host.project.getName(), null, null);
        mapColumns(config, parser);

        InMemoryJiraDataImporter importer = (InMemoryJiraDataImporter) ComponentAccessor.getComponent(JiraDataImporter.class);
        importer.setDataBean(newDataBean(config));
        InMemoryJiraDataImporter.Report report = importer.doImport(host.tester);

        assertTrue(report.toString(), report.getFailures().isEmpty());
        List<Issue> made = report.getCreatedIssueKeys().stream().map(ComponentAccessor.getIssueManager()::getIssueObject)
                .collect(Collectors.toList());
        assertEquals(List.of("Add an item to the cart", "Remove an item from the cart", "Pay for the cart"),
                made.stream().map(Issue::getSummary).collect(Collectors.toList()));
        String testTypeId = host.bean(RavenIssueTypeService.class).findIssueType(RavenIssueType.TEST).getId();
        assertTrue(made.stream().allMatch(test -> testTypeId.equals(test.getIssueTypeId())));
        assertEquals(List.of(List.of("Click Pay", "card 4111", "The order is confirmed")),
                host.bean(TestStepService.class).getIssueTestSteps(made.get(2)).stream()
                        .map(step -> List.of(step.getStep(), step.getData(), step.getExpectedResult())).collect(Collectors.toList()));
    }

    @Test
    public void csvImportOfARowWithAnEstimateInHoursWarnsOfItAndStillMakesEveryTest() throws Exception {
        String csv = resourcePath("csvimport/estimated-manual-tests.csv");
        CsvImporter parser = newCsvImporter();
        parser.parseHeaders(csv, CSV_DELIMITER, ENCODING);
        CsvImportConfig config = newConfig(parser);
        config.setProject(PROJECT_KEY, host.project.getName(), null, null);
        // the field mapping page, with the estimate column mapped to the original estimate
        Map<String, String[]> mappings = new HashMap<>(Map.of("TCID", new String[]{"Test Case Identifier"}, "Summary", new String[]{"summary"},
                "Estimate", new String[]{"timeoriginalestimate"}, "Action", new String[]{"Action"}, "Data", new String[]{"Data"},
                "Result", new String[]{"Expected Result"}));
        config.updateFieldMappings(mappings);
        parser.applyMappings(mappings, host.bean(RavenFieldManager.class).listProjectFields(host.project, FieldEntity.TEST_STEP));

        InMemoryJiraDataImporter importer = (InMemoryJiraDataImporter) ComponentAccessor.getComponent(JiraDataImporter.class);
        importer.setDataBean(newDataBean(config));
        InMemoryJiraDataImporter.Report report = importer.doImport(host.tester);

        assertTrue(report.toString(), report.getFailures().isEmpty());
        assertEquals(List.of("Add an item to the cart", "Pay for the cart"), report.getCreatedIssueKeys().stream()
                .map(key -> ComponentAccessor.getIssueManager().getIssueObject(key).getSummary()).collect(Collectors.toList()));
        assertTrue(report.toString(), report.getWarnings().stream().anyMatch(warning -> warning.contains("1.5h")));
    }

    @Test
    public void csvImportRefusesAFileWhoseRowLacksCells() throws Exception {
        CsvImporter parser = newCsvImporter();
        Optional<String> refusal = parser.validate(resourcePath("csvimport/row-missing-cells.csv"), CSV_DELIMITER, ENCODING);
        assertTrue("a row with 3 of 5 cells was accepted", refusal.isPresent());
        // The refusal is the "row differs from the header" message (its text up to the first placeholder).
        String message = host.bean(I18nHelper.class).getText("xray.csvimport.setup.error.csvline");
        assertTrue(refusal.get(), refusal.get().startsWith(message.split("\\{")[0]));
        assertEquals(Optional.empty(), parser.validate(resourcePath("csvimport/two-manual-tests.csv"), CSV_DELIMITER, ENCODING));
    }

    @Test
    public void manualStepsStoredThroughTheStepsFieldAreReadBackByTheStepService() throws Exception {
        Issue test = host.createIssue(RavenIssueType.TEST, "Reset a password");
        CustomField stepsField = CustomFieldUtil.getCustomField(CustomFieldKey.MANUAL_TEST_STEPS);
        ManualTestStepsCustomField stepsType = (ManualTestStepsCustomField) stepsField.getCustomFieldType();
        // The value as the field reads it from a string (the import's and the REST's form), stored as on create.
        stepsType.createValue(stepsField, test, stepsType.getSingularObjectFromString("["
                + "{\"fields\":{\"Action\":\"Ask for a reset link\",\"Data\":\"alice@example.com\",\"Expected Result\":\"A link is mailed\"}},"
                + "{\"fields\":{\"Action\":\"Open the link\",\"Data\":\"the mailed link\",\"Expected Result\":\"The new password form is shown\"}}]"));

        List<List<String>> stored = host.bean(TestStepService.class).getIssueTestSteps(test).stream()
                .map(step -> List.of(step.getStep(), step.getData(), step.getExpectedResult()))
                .collect(Collectors.toList());
        assertEquals(List.of(
                List.of("Ask for a reset link", "alice@example.com", "A link is mailed"),
                List.of("Open the link", "the mailed link", "The new password form is shown")), stored);
    }

    @Test
    public void aStepsTableWithAPipeAsListDelimiterIsValidAndImportsTheOptionsOfItsMultiSelectCells() {
        // the administration's test step fields page: a required multi-select field with two options
        RavenFieldConfigService fieldConfig = host.bean(RavenFieldConfigService.class);
        OperationResult<CustomFieldBean> created = FieldEntity.TEST_STEP.createField(fieldConfig, new CustomFieldBean(null, "Browsers",
                "The browsers of the step", null, host.project.getId(), CustomFieldType2.MULTI_SELECT_LIST, null, 0, true,
                FieldEntity.TEST_STEP, true, List.of(TestType.MANUAL.getValue()), null));
        assertTrue(created.getMessage(), created.isSuccessful());
        CustomFieldBean browsers = created.get();
        RavenFieldManager fields = host.bean(RavenFieldManager.class);
        try {
            assertTrue(fields.updateFieldOptions(new FieldOptionMappingBean(browsers, List.of(
                    new MappedOptionBean(new FieldOptionBean(-1, "Firefox", 0), List.of()),
                    new MappedOptionBean(new FieldOptionBean(-1, "Chrome", 1), List.of())))).isSuccessful());
            Issue test = host.createManualTest("Open the shop");
            // the test's import of a steps table: an action column and a column of browsers listed with "|"
            ColumnMappingBean columns = new ColumnMappingBean();
            columns.setMappedCustomFieldsByColumnIndex(Map.of(0, fields.findNativeFieldBean(NativeField.STEP, host.project), 1, browsers));
            columns.setMappedTestCallsByColumnIndex(Map.of());
            ImportStepsTableBean table = new ImportStepsTableBean();
            table.setColumnMappingBean(columns);
            table.setStepsTable(new StepsTableBean(List.<String[]>of(new String[] {"Open the home page", "Firefox|Chrome"})));
            table.setTargetTestKey(test.getKey());
            table.setListDelimiter("|");
            table.setReplaceSteps(true);

            ColumnMappingValidationBean validation = host.bean(ColumnMappingValidator.class).validate(table, test);
            assertEquals(List.of(), validation.getCustomFieldsWithInvalidOptions().stream().map(InvalidCustomFieldValuesBean::getValues)
                    .collect(Collectors.toList()));
            assertTrue(String.valueOf(validation.getErrorMessages()), validation.mappingIsValid());
            OperationResult<String> imported = host.bean(RavenFieldService.class).importStepsTable(table);
            assertTrue(imported.getMessage(), imported.isSuccessful());
            List<TestStepBeanV2> steps = host.bean(TestStepService.class).getIssueTestStepsBean(test).getResult();
            assertEquals("Firefox,Chrome", steps.get(steps.size() - 1).getFields().get("Browsers").valueToString(","));
        } finally {
            // the database keeps the fields: this one goes
            OperationResult<String> deleted = fieldConfig.deleteField(browsers);
            assertTrue(deleted.getMessage(), deleted.isSuccessful());
        }
    }

    @Test
    public void cucumberTestExportsAsAFeatureFileWithItsKeySummaryAndSteps() throws Exception {
        Issue test = host.createIssue(RavenIssueType.TEST, "Sign in from the home page");
        cucumber(test, "Given a registered user\nWhen she signs in\nThen she sees her dashboard");
        // A label becomes a scenario tag (the stand-in label manager also needs one to list an issue's labels).
        ComponentAccessor.getComponent(LabelManager.class).setLabels(host.tester, test.getId(), null, Set.of("smoke"), false, false);

        RavenIssueExportManager export = host.bean(RavenIssueExportManager.class);
        assertTrue(export.isExportableAsCucumber(test));
        Pair<String, File> feature = export.exportIssue(test.getKey(), false);
        assertNotNull("nothing was exported", feature);
        assertEquals(test.getKey() + ".feature", feature.getLeft());
        String text = new String(Files.readAllBytes(feature.getRight().toPath()), StandardCharsets.UTF_8);
        assertEquals("# language: en\n"
                + "Feature: Sign in from the home page\n\n"
                + "  @" + test.getKey() + " @smoke\n"
                + "  Scenario: Sign in from the home page\n"
                + "    Given a registered user\n"
                + "    When she signs in\n"
                + "    Then she sees her dashboard\n", text);
    }

    @Test
    public void testWithoutTheCucumberTypeIsNotExportedAsAFeatureFile() {
        Issue manual = host.createIssue(RavenIssueType.TEST, "Check the footer");
        RavenIssueExportManager export = host.bean(RavenIssueExportManager.class);
        assertFalse(export.isExportableAsCucumber(manual));
        assertNull(export.exportIssue(manual.getKey(), false));
    }

    @Test
    public void manualStepsCsvExportIsRefusedWhileNoLicenceIsInstalled() throws Exception {
        Issue test = host.createIssue(RavenIssueType.TEST, "Export my steps");
        String noLicence = noLicenceMessage();

        Sent sent = get(servlet(ExportManualTestStepsServlet.class), Map.of("key", test.getKey(), "withAttachLinks", "false",
                "csvDelimiter", ";", "listDelimiter", ",", "dateFormat", "dd/MMM/yy", "dateTimeFormat", "dd/MMM/yy h:mm a"));

        // The licence is checked before anything else: a full request of an existing test gets the refusal, no CSV.
        assertRefusedWithNothingSent(sent, noLicence);
    }

    @Test
    public void testDefinitionExportOfAVisibleTestIsRefusedWhileNoLicenceIsInstalled() throws Exception {
        Issue test = host.createIssue(RavenIssueType.TEST, "Export my definition");
        String noLicence = noLicenceMessage();

        Sent sent = get(servlet(ExportTestDefinitionServlet.class), Map.of("id", String.valueOf(test.getId()), "type", "XML"));

        // The licence is checked after the id, the permission and the issue type passed.
        assertRefusedWithNothingSent(sent, noLicence);
    }

    @Test
    public void testDefinitionXmlKeepsAmpersandsAndAngleBracketsOfTheSummaryEscaped() throws Exception {
        Issue test = host.createGenericTest("Log in & out as <admin>");
        TestBean bean = host.bean(RavenIssueExportManager.class).buildTestBean(test, null);
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // the servlet's XML writing, which its GET reaches only with a licence installed
        Method writeXml = ExportTestDefinitionServlet.class.getDeclaredMethod("exportTestBeanWithJAXB", TestBean.class, OutputStream.class);
        writeXml.setAccessible(true);
        writeXml.invoke(servlet(ExportTestDefinitionServlet.class), bean, xml);

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.toByteArray()));
        assertEquals("Log in & out as <admin>", document.getElementsByTagName("summary").item(0).getTextContent());
    }

    @Test
    public void testDefinitionExportOfAnIssueThatIsNotATestIsRefused() throws Exception {
        Issue plan = host.createIssue(RavenIssueType.TESTPLAN, "Release plan");

        Sent sent = get(servlet(ExportTestDefinitionServlet.class), Map.of("id", String.valueOf(plan.getId()), "type", "XML"));

        assertRefusedWithNothingSent(sent, host.bean(I18nHelper.class).getText("export-tests-definition.error.not-test"));
    }

    /**
     * The steps (action, data, expected result) of the Manual Test Steps value of a handed-out issue, read back
     * by the field's type as the host does before storing it.
     */
    private static List<List<Object>> manualSteps(ExternalIssue external) throws Exception {
        CustomField stepsField = CustomFieldUtil.getCustomField(CustomFieldKey.MANUAL_TEST_STEPS);
        assertNotNull("no Manual Test Steps field", stepsField);
        List<ExternalCustomFieldValue> values = external.getExternalCustomFieldValues();
        ExternalCustomFieldValue steps = values.stream().filter(v -> stepsField.getName().equals(v.getFieldName()))
                .findFirst().orElseThrow(() -> new AssertionError("no Manual Test Steps value handed out"));
        ManualTestStepsCustomField.TestStepSingleTransport transport = (ManualTestStepsCustomField.TestStepSingleTransport)
                stepsField.getCustomFieldType().getSingularObjectFromString((String) steps.getValue());
        return transport.getSteps().stream()
                .map(step -> List.of(step.getFields().get("Action"), step.getFields().get("Data"), step.getFields().get("Expected Result")))
                .collect(Collectors.toList());
    }

    private static CsvImporter newCsvImporter() {
        return new CsvImporter(host.bean(I18nHelper.class), ComponentAccessor.getComponent(TimeZoneService.class),
                ComponentAccessor.getComponent(JiraAuthenticationContext.class), host.bean(NumberValueFormatter.class));
    }

    /** The field mapping page: identifier, summary and the step columns, which group the rows by identifier. */
    private static void mapColumns(CsvImportConfig config, CsvImporter parser) {
        Map<String, String[]> mappings = new HashMap<>();
        mappings.put("TCID", new String[]{"Test Case Identifier"});
        mappings.put("Summary", new String[]{"summary"});
        mappings.put("Action", new String[]{"Action"});
        mappings.put("Data", new String[]{"Data"});
        mappings.put("Result", new String[]{"Expected Result"});
        config.updateFieldMappings(mappings);
        parser.applyMappings(mappings, host.bean(RavenFieldManager.class).listProjectFields(host.project, FieldEntity.TEST_STEP));
    }

    private static CsvImportConfig newConfig(CsvImporter parser) {
        XrayCSVSetupPage setupPage = new XrayCSVSetupPage(null, null, null, null, null, null, host.bean(I18nHelper.class), null, null,
                ComponentAccessor.getComponent(TimeZoneService.class), ComponentAccessor.getComponent(JiraAuthenticationContext.class),
                host.bean(NumberValueFormatter.class), ComponentAccessor.getApplicationProperties(), null);
        setupPage.setCsvDelim(CSV_DELIMITER);
        setupPage.setListDelim(LIST_DELIMITER);
        setupPage.setFileEncoding(ENCODING);
        return new CsvImportConfig(parser, setupPage, ComponentAccessor.getComponent(CustomFieldManager.class),
                ComponentAccessor.getComponent(FieldManager.class), host.bean(TestRepositoryManager.class),
                new DateFormatConfig(ComponentAccessor.getComponent(TimeZoneService.class), ComponentAccessor.getComponent(JiraAuthenticationContext.class)),
                host.bean(RavenIssueTypeService.class));
    }

    /** The data bean as the importer controller builds it. */
    private static TestCaseCsvImporter newDataBean(CsvImportConfig config) {
        AttachmentImportHelper attachments = new AttachmentImportHelper(ComponentAccessor.getComponent(AttachmentPathManager.class),
                ComponentAccessor.getComponent(JiraHome.class), host.bean(PermissionService.class));
        return new TestCaseCsvImporter(config, ComponentAccessor.getComponent(IssueLinkTypeService.class),
                ComponentAccessor.getComponent(CustomFieldManager.class), attachments,
                ComponentAccessor.getComponent(DateFieldFormat.class), ComponentAccessor.getComponent(DateTimeFormatter.class),
                host.bean(I18nHelper.class), host.bean(XrayEventPublisherService.class), ComponentAccessor.getComponent(OptionsManager.class),
                host.bean(PriorityService.class), host.bean(RavenIssueTypeService.class), host.bean(TestRepositoryPermissionService.class),
                config.isMappingEnabled(), ComponentAccessor.getComponent(ProjectManager.class));
    }

    private static ImportLogger logger(List<String> warnings) {
        return new ImportLogger() {
            @Override
            public void warn(String message, Object... args) {
                warnings.add(message);
            }

            @Override
            public void warn(Throwable throwable, String message, Object... args) {
                warnings.add(message + ": " + throwable);
            }
        };
    }

    /**
     * Makes the test a Cucumber test with the scenario steps at its first version. The stand-in host starts with
     * no test type options, so the Cucumber type is added as the administration's test type service does.
     */
    private static void cucumber(Issue test, String steps) throws Exception {
        TestTypeService testTypes = host.bean(TestTypeService.class);
        Option cucumberType;
        try {
            cucumberType = testTypes.findTestTypeOptionByValue(host.project, "Cucumber", CustomFieldKey.TEST_TYPE);
        } catch (BeanImportException missing) {
            FieldConfig config = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE)
                    .getRelevantConfig(new IssueContextImpl(host.project.getId(), null));
            assertTrue(host.bean(CustomTestTypeManager.class).createType(config, "Cucumber", CustomTestTypeKind.GHERKIN.name()).isPresent());
            cucumberType = testTypes.findTestTypeOptionByValue(host.project, "Cucumber", CustomFieldKey.TEST_TYPE);
        }
        host.bean(RavenCustomFieldValueProvider.class).setTestType(test, cucumberType);
        int versionId = host.bean(TestVersionManager.class).createInitialVersion(test.getId());
        assertTrue(host.bean(CucumberDefinitionManager.class).findDefinition(test, steps, versionId).isPresent());
    }

    /** The servlet answered 400 with the message and sent no file. */
    private static void assertRefusedWithNothingSent(Sent sent, String message) {
        assertEquals(HttpServletResponse.SC_BAD_REQUEST, sent.error);
        assertEquals(message, sent.message);
        assertNull(sent.contentType);
        assertTrue("a file was announced: " + sent.headers, sent.headers.isEmpty());
        assertEquals(0, sent.body.size());
    }

    /** The stand-in host holds no licence for the plug-in: the refusal message of its licence service. */
    private static String noLicenceMessage() {
        LicenseStatus status = host.bean(LicenseService.class).getLicenseStatus();
        assertEquals(LicenseValidationStatus.NO_LICENSE, status.getValidationStatus());
        return status.getMessage();
    }

    /** A servlet of the descriptor, made with the plug-in's components as the host makes it. */
    private static <T extends HttpServlet> T servlet(Class<T> type) {
        return type.cast(host.launcher.getContext().getAutowireCapableBeanFactory()
                .createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
    }

    /** What a servlet sent back: an error status and message, or a content type, headers and a body. */
    private static final class Sent {
        int error;
        String message;
        String contentType;
        final Map<String, String> headers = new HashMap<>();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
    }

    /** Sends a GET with the parameters to the servlet through its service method, as the host calls it. */
    private static Sent get(HttpServlet servlet, Map<String, String> parameters) throws Exception {
        Sent sent = new Sent();
        HttpServletRequest request = fake(HttpServletRequest.class, (name, args) -> {
            switch (name) {
                case "getMethod": return "GET";
                case "getParameter": return parameters.get((String) args[0]);
                case "getContextPath": return "";
                case "getPathInfo": return null;
                default: throw new UnsupportedOperationException("request." + name);
            }
        });
        ServletOutputStream output = new ServletOutputStream() {
            @Override
            public void write(int b) {
                sent.body.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
        HttpServletResponse response = fake(HttpServletResponse.class, (name, args) -> {
            switch (name) {
                case "sendError":
                    sent.error = (Integer) args[0];
                    sent.message = args.length > 1 ? (String) args[1] : null;
                    return null;
                case "setContentType": sent.contentType = (String) args[0]; return null;
                case "setHeader": sent.headers.put((String) args[0], (String) args[1]); return null;
                case "setContentLength": sent.headers.put("Content-Length", String.valueOf(args[0])); return null;
                case "getOutputStream": return output;
                default: throw new UnsupportedOperationException("response." + name);
            }
        });
        servlet.service(request, response);
        return sent;
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answers.apply(method.getName(), args));
    }

    private static String resourcePath(String name) throws Exception {
        return Paths.get(RavenImportExportJobTest.class.getClassLoader().getResource(name).toURI()).toString();
    }
}
