/*
 * Reports imported execution results: the test execution id, its test run adapters, and the links
 * between test plans and tests. The constructor is private, so instances come only from the
 * Builder. Any field left unset stays null, and the getters turn those nulls into an empty
 * Optional or a new empty list.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestRunAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@AsynchronousPreferred
@DoNotObfuscate
public class ExecutionResultsImportedEvent extends AbstractEvent {
    private final Long testExecutionId;
    private final List<TestRunAdapter> testRunAdapters;
    private final List<RavenIssueLink> testPlanTestLinks;


    private ExecutionResultsImportedEvent(Long testExecutionId, List<TestRunAdapter> testRunAdapters, List<RavenIssueLink> testPlanTestLinks) {
        this.testExecutionId = testExecutionId;
        this.testRunAdapters = testRunAdapters;
        this.testPlanTestLinks = testPlanTestLinks;
    }

    public Optional<Long> getTestExecutionId() {
        return Optional.ofNullable(testExecutionId);
    }

    public List<TestRunAdapter> getTestRunAdapters() {
        // When no list was set, each call returns a new ArrayList, so additions to it are not kept
        // by the event. A list that was set is returned as the same instance.
        if (testRunAdapters == null) {
            return new ArrayList<>();
        }
        return testRunAdapters;
    }

    public List<RavenIssueLink> getTestPlanTestLinks() {
        if (testPlanTestLinks == null) {
            return new ArrayList<>();
        }
        return testPlanTestLinks;
    }

    /**
     * Shortcut for Builder.builder(). For example, builder().withTestExecutionId(10L).build()
     * gives an event whose getTestExecutionId is Optional.of(10L) and whose two list getters
     * return empty lists.
     */
    public static Builder builder() {
        return ExecutionResultsImportedEvent.Builder.builder();
    }


    public static final class Builder {
        private Long testExecutionId;
        private List<TestRunAdapter> testRunAdapters;
        private List<RavenIssueLink> testPlanTestLinks;

        private Builder() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public Builder withTestExecutionId(Long testExecutionId) {
            this.testExecutionId = testExecutionId;
            return this;
        }

        public Builder withTestRunAdapters(List<TestRunAdapter> testRunAdapters) {
            this.testRunAdapters = testRunAdapters;
            return this;
        }

        public Builder withTestPlanTestLinks(List<RavenIssueLink> testPlanTestLinks) {
            this.testPlanTestLinks = testPlanTestLinks;
            return this;
        }

        public ExecutionResultsImportedEvent build() {
            return new ExecutionResultsImportedEvent(testExecutionId, testRunAdapters, testPlanTestLinks);
        }
    }
}
