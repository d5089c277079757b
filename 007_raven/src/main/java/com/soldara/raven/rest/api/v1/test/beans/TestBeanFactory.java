package com.soldara.raven.rest.api.v1.test.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

/**
 * Builds the public API beans of tests.
 */
@RavenComponent
public interface TestBeanFactory {

    /**
     * The test in its default version, with its steps.
     */
    TestBean createBean(Issue test);

    /**
     * Gives the same bean as createBean: the default version, with steps and no rank.
     */
    TestBean getTestBean(Issue test);

    /**
     * The test in its default version as listed at the rank; the steps only when asked for.
     */
    TestBean createTestBean(Issue test, int rank, boolean testDefinition);

    /**
     * The test in the given version (the default one when null), without its steps.
     */
    TestBean createTestBean(Issue test, Integer testVersionId);
}
