package com.soldara.raven.jqlfunc.bean;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.RequirementStatus;

import java.util.EnumSet;

import org.joda.time.DateTime;

/**
 * Arguments of the requirement JQL functions, and the errors found while reading them.
 */
public class FunctionArgumentsResult {

    /**
     * An empty set until statuses are given.
     */
    private EnumSet<RequirementStatus> statuses = EnumSet.noneOf(RequirementStatus.class);
    private Project project;
    private Version version;
    private Issue testPlan;
    private TestEnvironment environment;
    /**
     * True only when the builder was given Boolean.TRUE; null and false both leave it false.
     */
    private boolean flattenRequirements;
    private DateTime date;
    private SearchRequest searchRequest;
    private MessageSet errors = new MessageSetImpl();

    public EnumSet<RequirementStatus> getStatuses() {
        return statuses;
    }

    public Project getProject() {
        return project;
    }

    public Version getVersion() {
        return version;
    }

    public Issue getTestPlan() {
        return testPlan;
    }

    public TestEnvironment getEnvironment() {
        return environment;
    }

    public boolean isFlattenRequirements() {
        return flattenRequirements;
    }

    /**
     * The date the statuses are computed at; null for the current statuses.
     */
    public DateTime getDate() {
        return date;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public MessageSet getErrors() {
        return errors;
    }

    /**
     * Returns the very same set as getErrors.
     */
    public MessageSet getMessageSet() {
        return errors;
    }

    /**
     * Same as toBuilder.
     */
    public FunctionArgumentsBuilder builder() {
        return toBuilder();
    }

    /**
     * A builder that starts from the values of this result.
     */
    public FunctionArgumentsBuilder toBuilder() {
        FunctionArgumentsBuilder builder = new FunctionArgumentsBuilder();
        // Fields are copied by reference, so the new builder shares the statuses set and the error
        // set with this result. Errors added through the builder also show up here.
        builder.result.statuses = statuses;
        builder.result.project = project;
        builder.result.version = version;
        builder.result.testPlan = testPlan;
        builder.result.environment = environment;
        builder.result.flattenRequirements = flattenRequirements;
        builder.result.date = date;
        builder.result.searchRequest = searchRequest;
        builder.result.errors = errors;
        return builder;
    }

    /**
     * Collects the arguments; build can be called at any point and gives the values so far.
     */
    public static class FunctionArgumentsBuilder {

        private final FunctionArgumentsResult result = new FunctionArgumentsResult();

        public FunctionArgumentsBuilder withStatuses(EnumSet<RequirementStatus> statuses) {
            result.statuses = statuses;
            return this;
        }

        public FunctionArgumentsBuilder withProject(Project project) {
            result.project = project;
            return this;
        }

        public FunctionArgumentsBuilder withVersion(Version version) {
            result.version = version;
            return this;
        }

        public FunctionArgumentsBuilder withTestPlan(Issue testPlan) {
            result.testPlan = testPlan;
            return this;
        }

        public FunctionArgumentsBuilder withEnvironment(TestEnvironment environment) {
            result.environment = environment;
            return this;
        }

        public FunctionArgumentsBuilder withFlat(Boolean flat) {
            // Null counts as false.
            result.flattenRequirements = Boolean.TRUE.equals(flat);
            return this;
        }

        public FunctionArgumentsBuilder withToDate(DateTime date) {
            result.date = date;
            return this;
        }

        public FunctionArgumentsBuilder withSavedFilter(SearchRequest searchRequest) {
            result.searchRequest = searchRequest;
            return this;
        }

        public FunctionArgumentsBuilder addError(String message) {
            result.errors.addErrorMessage(message);
            return this;
        }

        public FunctionArgumentsBuilder addErrorMessage(String message) {
            return addError(message);
        }

        /**
         * The returned result is a new object, but it shares the statuses and the error set with
         * this builder. Errors added after build still reach it.
         */
        public FunctionArgumentsResult build() {
            return result.toBuilder().result;
        }
    }
}
