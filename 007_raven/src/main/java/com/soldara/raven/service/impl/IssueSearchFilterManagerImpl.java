package com.soldara.raven.service.impl;

import com.soldara.raven.service.FilterDescriptor;
import com.soldara.raven.service.IssueSearchFilterManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The predefined filters of the issue search dialogs. Every Raven issue type offers the general filters (all,
 * reported by or assigned to the user, recently viewed, created or updated); tests and test executions add the
 * filters of the Raven JQL functions that select them.
 */
public class IssueSearchFilterManagerImpl implements IssueSearchFilterManager {

    /**
     * Label key example: the name "all" gives "view-issue-search-filter.all".
     */
    private static final String LABEL_PREFIX = "view-issue-search-filter.";

    /**
     * A predefined filter; its name is what the dialog sends back, its label key is the name under the
     * dialog's i18n prefix.
     */
    enum Filter implements FilterDescriptor {
        /**
         * The names are the values the dialog sends back and also form the i18n keys, so renaming
         * one changes both.
         */
        ALL("all"),
        REPORTED_BY_ME("reportedbyme"),
        ASSIGNED_TO_ME("assignedtome"),
        RECENTLY_VIEWED("recentlyviewed"),
        CREATED_RECENTLY("addedrecently"),
        UPDATED_RECENTLY("updatedrecently"),
        MANUAL_TESTS_WITHOUT_STEPS("manualTestsWithoutSteps"),
        TESTS_NOT_IN_TEST_SET("testNotTestSet"),
        TESTS_WITHOUT_TEST_EXECUTION("testsWithoutTestExecution"),
        TEST_EXECS_WITH_TEST_RUNS_ASSIGNED_TO_ME("testExecWithTestRunsAssignedToUser");

        private final String name;

        Filter(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getLabelKey() {
            return LABEL_PREFIX + name;
        }
    }

    /**
     * Every list starts with these general filters, in this order, followed by the type's own.
     */
    private static final List<Filter> GENERAL_FILTERS = Collections.unmodifiableList(Arrays.asList(
            Filter.ALL, Filter.REPORTED_BY_ME, Filter.ASSIGNED_TO_ME, Filter.RECENTLY_VIEWED,
            Filter.CREATED_RECENTLY, Filter.UPDATED_RECENTLY));

    /**
     * The lists are built once per instance and handed out as they are to every caller; being
     * unmodifiable, no caller can change them for the others.
     */
    private final List<FilterDescriptor> testFilters = build(Filter.MANUAL_TESTS_WITHOUT_STEPS,
            Filter.TESTS_NOT_IN_TEST_SET, Filter.TESTS_WITHOUT_TEST_EXECUTION);
    /**
     * Test sets, preconditions and test plans have only the general filters.
     */
    private final List<FilterDescriptor> testSetFilters = build();
    private final List<FilterDescriptor> preconditionFilters = build();
    private final List<FilterDescriptor> testPlanFilters = build();
    private final List<FilterDescriptor> testExecutionFilters = build(Filter.TEST_EXECS_WITH_TEST_RUNS_ASSIGNED_TO_ME);

    @Override
    public List<FilterDescriptor> getTestFilters() {
        return testFilters;
    }

    @Override
    public List<FilterDescriptor> getTestSetFilters() {
        return testSetFilters;
    }

    @Override
    public List<FilterDescriptor> getPreconditionFilters() {
        return preconditionFilters;
    }

    @Override
    public List<FilterDescriptor> getTestPlanFilters() {
        return testPlanFilters;
    }

    @Override
    public List<FilterDescriptor> getTestExecutionFilters() {
        return testExecutionFilters;
    }

    /**
     * The general filters followed by the type's own, unmodifiable.
     */
    private static List<FilterDescriptor> build(Filter... typeFilters) {
        // A copy, so adding the type's filters never touches GENERAL_FILTERS.
        final List<FilterDescriptor> filters = new ArrayList<>(GENERAL_FILTERS);
        filters.addAll(Arrays.asList(typeFilters));
        return Collections.unmodifiableList(filters);
    }
}
