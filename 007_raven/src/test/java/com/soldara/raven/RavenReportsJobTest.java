package com.soldara.raven;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.reports.testexecution.beans.TestExecutionReportBean;
import com.soldara.raven.reports.testplan.beans.TestPlanReportDynamicColumns;
import com.soldara.raven.reports.testexecution.service.TestExecutionReportDataProvider;
import com.soldara.raven.reports.testruns.beans.TestRunsReportBean;
import com.soldara.raven.reports.testruns.service.TestRunsReportDataProvider;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.rest.internal.chart.TestRunChartDataResource;
import com.soldara.raven.rest.internal.report.TestPlanReportResource;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.servlet.ExportTestPlanReportServlet;
import com.soldara.raven.util.CustomFieldUtil;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The test runs report and the test execution report on the stand-in host started from the descriptor (needs the
 * PostgreSQL of .ci/run): two Test Executions (in the test environments chrome and firefox) of generic Tests whose runs
 * were set to PASS, FAIL or left TODO through the plug-in's test run service; each report is asked as its REST resource
 * asks its data provider (the project's key, the filters as sent, the first page).
 */
public class RavenReportsJobTest {

    /**
     * Newest first, the four runs of the project fit on the first page; testRuns relies on that
     * when it checks each row's total against the page's size.
     */
    private static final String PROJECT_KEY = "REPS";
    private static final int PAGE_SIZE = 10;

    @ClassRule
    public static final RavenTestHost host = new RavenTestHost(PROJECT_KEY, "Reports", "reporter", "Reporter", "reporter@example.com",
                ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES,
                ProjectPermissions.LINK_ISSUES, ProjectPermissions.ADMINISTER_PROJECTS);
    private static Issue card;
    private static Issue voucher;
    private static Issue refund;
    private static Issue checkout;
    private static Issue refunds;

    /** Checkout run (chrome): card PASS, voucher FAIL; Refund run (firefox, made after it): card FAIL, refund TODO. */
    @BeforeClass
    public static void runTests() {
        // The order of the steps below is the order the reports are checked in: Refund run is
        // created after Checkout run, and in each execution the tests are added in the order they
        // are listed.
        card = host.createGenericTest("Pay by card");
        voucher = host.createGenericTest("Pay by voucher");
        refund = host.createGenericTest("Refund a card payment");
        // The test environments field; its values chrome and firefox are also the columns expected
        // by the test plan report test.
        long environments = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS).getIdAsLong();
        checkout = host.createIssue(RavenIssueType.TESTEXECUTION, "Checkout run", input -> input.addCustomFieldValue(environments, "chrome"));
        refunds = host.createIssue(RavenIssueType.TESTEXECUTION, "Refund run", input -> input.addCustomFieldValue(environments, "firefox"));
        setStatus(host.addToExecution(checkout, card), "PASS");
        setStatus(host.addToExecution(checkout, voucher), "FAIL");
        setStatus(host.addToExecution(refunds, card), "FAIL");
        host.addToExecution(refunds, refund);
    }

    @Before
    public void logIn() {
        host.logIn(host.tester);
    }

    @Test
    public void theTestRunsReportListsTheRunsOfTheProjectNewestFirstAndFiltersThemByStatusAndExecution() throws Exception {
        // Newest first: within the Refund run, refund was added after card, so its row comes
        // first.
        assertEquals(List.of(row(refund, refunds, "TODO"), row(card, refunds, "FAIL"), row(voucher, checkout, "FAIL"),
                row(card, checkout, "PASS")), rows(testRuns(null, null)));
        assertEquals(List.of(row(card, refunds, "FAIL"), row(voucher, checkout, "FAIL")), rows(testRuns("FAIL", null)));
        // The execution filter is matched against the key here; only the Checkout run's FAIL row
        // is left.
        assertEquals(List.of(row(voucher, checkout, "FAIL")), rows(testRuns("FAIL", checkout.getKey())));
    }

    @Test
    public void theTestExecutionReportCountsTheTestsOfEachExecutionByStatus() throws Exception {
        List<TestExecutionReportBean> report = testExecutions(null);
        assertEquals(List.of(refunds.getKey(), checkout.getKey()),
                report.stream().map(TestExecutionReportBean::getKey).collect(Collectors.toList()));
        // The first report row is the Refund run, since the report also lists executions newest
        // first.
        assertEquals(Map.of("FAIL", 1L, "TODO", 1L), counted(report.get(0)));
        assertEquals(Map.of("PASS", 1L, "FAIL", 1L), counted(report.get(1)));
        for (TestExecutionReportBean execution : report) {
            assertEquals(Long.valueOf(2), execution.getTotalTests());
            assertEquals(2, execution.getTestByTestTypeCount().getGenericType().getCount());
            assertEquals(2, execution.getTotal());
        }

        // The lower-case "checkout" still finds the execution summed up as "Checkout run", and the
        // total counts only the filtered rows.
        List<TestExecutionReportBean> checkoutOnly = testExecutions("checkout");
        assertEquals(List.of(checkout.getKey()), checkoutOnly.stream().map(TestExecutionReportBean::getKey).collect(Collectors.toList()));
        assertEquals(1, checkoutOnly.get(0).getTotal());
    }

    @Test
    public void theTestPlanReportHasAColumnForEachTestEnvironmentOfTheProject() {
        TestPlanReportDynamicColumns columns = (TestPlanReportDynamicColumns) create(TestPlanReportResource.class)
                .getDynamicColumns(host.project.getId()).getEntity();
        // Compared as sets, so the columns' order is not checked.
        assertEquals(Set.of("chrome", "firefox"), Set.copyOf(columns.getEnvironments()));
        assertEquals(Set.of("chrome", "firefox"), create(ExportTestPlanReportServlet.class).getTestEnvironments(host.project.getId(), null));
    }

    @Test
    public void theTestRunChartTitleWithoutTheCustomTitleFlagIsMadeOfItsFilters() {
        TestRunChartDataResource chart = create(TestRunChartDataResource.class);
        // Without the custom title flag set, the "Mine" title is ignored and the title is the user
        // and status filters joined by " - ".
        assertEquals("admin - FAIL", ((TestRunChartDataResource.GadgetTitleParams) chart.getTitle(
                "Mine", null, null, "admin", "FAIL", null, null).getEntity()).getTitleParams());
    }

    /** The first page of the test runs report of the project, as the report resource asks for it. */
    @SuppressWarnings("unchecked")
    private static List<TestRunsReportBean> testRuns(String status, String executionContains) throws Exception {
        // The project key, the execution filter, the status filter and page 0 of PAGE_SIZE rows;
        // every other filter is left null.
        List<TestRunsReportBean> rows = (List<TestRunsReportBean>) host.bean(TestRunsReportDataProvider.class).getTestRunsReport(
                List.of(PROJECT_KEY), null, null, null, null, executionContains, null, status, null, null, null, null,
                0, PAGE_SIZE, false, false);
        // Each row carries the report's total; it equals the page's size only while every run fits
        // on the first page.
        rows.forEach(row -> assertEquals(rows.size(), row.getTotal()));
        return rows;
    }

    /** The first page of the test execution report of the project, as the report resource asks for it. */
    @SuppressWarnings("unchecked")
    private static List<TestExecutionReportBean> testExecutions(String contains) throws Exception {
        return (List<TestExecutionReportBean>) host.bean(TestExecutionReportDataProvider.class).getTestExecutions(
                List.of(PROJECT_KEY), null, null, null, null, null, null, contains, 0, PAGE_SIZE);
    }

    /**
     * Built the same way as row, so the expected and actual lists compare as strings, such as
     * "REPS-1 in REPS-4: PASS".
     */
    private static List<String> rows(List<TestRunsReportBean> report) {
        return report.stream().map(bean -> bean.getTestKey() + " in " + bean.getTestExecutionKey() + ": " + bean.getTestRunStatus())
                .collect(Collectors.toList());
    }

    private static String row(Issue test, Issue testExecution, String status) {
        return test.getKey() + " in " + testExecution.getKey() + ": " + status;
    }

    /** The execution's tests by status name, the statuses no test has left out. */
    private static Map<String, Long> counted(TestExecutionReportBean execution) {
        // Statuses with a count of 0 are dropped, so Map.of equality only sees the statuses the
        // tests have.
        return execution.getStatuses().entrySet().stream().filter(status -> status.getValue() > 0)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private static <T> T create(Class<T> type) {
        // Each call makes a new instance with its constructor autowired from the launcher's
        // context and no dependency check; it is not registered as a bean.
        return type.cast(host.launcher.getContext().getAutowireCapableBeanFactory()
                .createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
    }

    /** Sets the run's status as the REST test run resource does. */
    private static void setStatus(TestRun run, String status) {
        // The run is read again by its id so the service updates the stored run; any error
        // messages become the assertion's message.
        ServiceResultBean<String> set = host.bean(TestRunService.class)
                .updateTestRunStatus(host.bean(TestRunManager.class).getTestRunById(run.getID()), status);
        assertFalse(set.getErrorMessages(), set.hasErrors());
    }
}
