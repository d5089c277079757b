package com.soldara.raven;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.reports.traceability.beans.ReportRequirementStatusBean;
import com.soldara.raven.reports.traceability.beans.ReportRequirementStatusBeanFactory;
import com.soldara.raven.reports.traceability.beans.ReportRequirementStatusCount;
import com.soldara.raven.reports.traceability.service.DetailedRequirementCoverageService;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.rest.api.beans.CollectionBean;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.servlet.export.TraceabilityReportRows;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The job "traceability report" (requirements, their tests, the tests' runs and the runs' defects) on the stand-in
 * host started from the descriptor (needs the PostgreSQL of .ci/run). The report data provider first searches the
 * requirements with the clauses issue in ProjectParentRequirements(..) and issue in requirements(..), which the
 * host's search cannot evaluate (its page is then empty); each requirement it finds goes through the detailed
 * coverage, the report bean factory and, for the export, the CSV rows: that part is run here for the requirement,
 * as the data provider and the export servlet call it (the version scope without a version, every environment).
 */
public class RavenTraceabilityJobTest {

    /**
     * One host serves every test in the class, so issues made in one test remain for the other.
     * Each test therefore makes its own requirement and reads rows only for it.
     */
    @ClassRule
    public static final RavenTestHost host = new RavenTestHost("TRACE", "Traceability", "tracer", "Tracer", "tracer@example.com",
            ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES,
            ProjectPermissions.LINK_ISSUES);

    @Before
    public void logIn() {
        // The runs are updated as this user. Its display name "Tracer" is the cell after each
        // test's status in the rows.
        host.logIn(host.tester);
    }

    @Test
    public void aRequirementWithAPassedTestAndAFailedOneWithADefectIsNokAndItsRowsHoldEachTestAndTheDefect() throws Exception {
        Issue requirement = host.createIssue(host.requirementIssueTypeId("Story"), "Customers can pay by card");
        Issue passing = host.createGenericTest("Pay with a valid card");
        Issue failing = host.createGenericTest("Pay with an expired card");
        host.linkTestToRequirement(passing, requirement);
        host.linkTestToRequirement(failing, requirement);
        Issue defect = host.createIssue(host.defectIssueTypeId(), "An expired card is taken");
        Issue testExecution = host.createIssue(RavenIssueType.TESTEXECUTION, "Card run");
        TestRun passed = host.addToExecution(testExecution, passing);
        TestRun failed = host.addToExecution(testExecution, failing);
        // as the REST test run resource sets a run's status and adds its defects
        TestRunService runs = host.bean(TestRunService.class);
        // Each update gets the run read again by id rather than the object addToExecution
        // returned. The links call below then starts from the FAIL status the previous call
        // stored.
        ServiceResultBean<String> pass = runs.updateTestRunStatus(reload(passed), "PASS");
        assertFalse(pass.getErrorMessages(), pass.hasErrors());
        ServiceResultBean<String> fail = runs.updateTestRunStatus(reload(failed), "FAIL");
        assertFalse(fail.getErrorMessages(), fail.hasErrors());
        ServiceResultBean<?> added = runs.updateTestRunLinks(reload(failed), new CollectionBean<>(List.of(defect.getKey()), List.of()));
        assertFalse(added.getErrorMessages(), added.hasErrors());

        List<List<String>> rows = rows(statusBean(requirement));

        // The requirement is NOK as a whole because one of its two tests failed, even though the
        // other passed.
        List<String> requirementCells = List.of(requirement.getKey(), requirement.getSummary(), requirement.getStatus().getName(),
                RequirementStatus.NOK.getLabel(), "", "");
        // There is one row per linked test, and each repeats the requirement's cells.
        assertEquals(2, rows.size());
        // Rows are compared as a set, so the order of the tests is not asserted. Only the failed
        // run's row carries the defect key.
        assertEquals(Set.of(row(requirementCells, passing.getKey(), passing.getSummary(), RequirementStatus.OK.getLabel(), "Tracer", ""),
                row(requirementCells, failing.getKey(), failing.getSummary(), RequirementStatus.NOK.getLabel(), "Tracer", defect.getKey())),
                new HashSet<>(rows));
    }

    @Test
    public void aRequirementWithoutTestsIsUncoveredInOneRowWithoutTest() {
        Issue requirement = host.createIssue(host.requirementIssueTypeId("Story"), "Customers can pay by voucher");

        // With no test linked there is still one row. Its five test cells are empty, so it has the
        // same eleven cells as a row with a test.
        assertEquals(List.of(List.of(requirement.getKey(), requirement.getSummary(), requirement.getStatus().getName(),
                RequirementStatus.UNCOVERED.getLabel(), "", "", "", "", "", "", "")), rows(statusBean(requirement)));
    }

    /** The report bean of the requirement, as the data provider's bean factory makes it. */
    private static ReportRequirementStatusBean statusBean(Issue requirement) {
        return host.bean(ReportRequirementStatusBeanFactory.class)
                .createStatusBean(coverage(requirement), 0, -1, 1, null, TestEnvironment.of(null), scope(), false);
    }

    /** The scope the data provider builds for a report without version or test plan, in every environment. */
    private static RequirementScope scope() {
        // A new scope is built on every call, so the coverage and the bean factory each get their
        // own instance of the same scope.
        return host.bean(TestExecutionScopeFactory.class).createVersionScope(null, TestEnvironment.of(null));
    }

    /** The requirement's coverage in that scope, as the data provider asks for each requirement it found. */
    private static ReportRequirementStatusCount coverage(Issue requirement) {
        return host.bean(DetailedRequirementCoverageService.class).getRequirementStatusCount(requirement, scope(), false);
    }

    /** The export rows of the report bean, as the export servlet writes a top-level requirement in nested mode. */
    private static List<List<String>> rows(ReportRequirementStatusBean bean) {
        return TraceabilityReportRows.getRows(host.bean(IssueManager.class), bean, null, null);
    }

    private static List<String> row(List<String> requirementCells, String... testCells) {
        // requirementCells comes from List.of, which cannot be changed, so it is copied before the
        // test cells are appended.
        List<String> row = new ArrayList<>(requirementCells);
        row.addAll(List.of(testCells));
        return row;
    }

    private static TestRun reload(TestRun run) {
        return host.bean(TestRunManager.class).getTestRunById(run.getID());
    }
}
