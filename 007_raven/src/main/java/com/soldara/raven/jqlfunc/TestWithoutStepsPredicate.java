package com.soldara.raven.jqlfunc;

import com.atlassian.jira.issue.Issue;
import com.google.common.base.Predicate;

import java.util.Set;

/**
 * Keeps the Test issues whose id is not among the tests that have steps.
 */
class TestWithoutStepsPredicate implements Predicate<Issue> {

    private final Set<Long> testsWithSteps;

    TestWithoutStepsPredicate(ManualTestsWithoutSteps function, Set<Long> testsWithSteps) {
        this.testsWithSteps = testsWithSteps;
    }

    @Override
    public boolean apply(Issue issue) {
        // An issue is kept only when its id is absent from the set, so with an empty set every
        // issue passes.
        return !testsWithSteps.contains(issue.getId());
    }
}
