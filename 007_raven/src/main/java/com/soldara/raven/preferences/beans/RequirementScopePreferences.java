package com.soldara.raven.preferences.beans;

import com.soldara.raven.rest.api.v1.test.beans.IssueBean;

import java.util.List;

/**
 * The scope a requirement coverage report was last shown for: execution scope, version or test plan, environment,
 * grouping, dates and projects.
 */
public class RequirementScopePreferences
{
    private String execScope;
    private String version;
    /**
     * Holds the whole issue bean, not just its key.
     */
    private IssueBean testPlan;
    private String environment;
    private String groupingField;
    private String fromDate;
    private String toDate;
    /**
     * Boolean, not boolean, so null stays apart from false.
     */
    private Boolean flattenRequirements;
    private Boolean hideTestRuns;
    /**
     * Project ids. The list is kept as given, so later changes to the caller's list show here.
     */
    private List<Long> projects;

    public RequirementScopePreferences()
    {
    }

    /**
     * A builder of a new scope.
     */
    public Builder builder()
    {
        // An instance method that returns a fresh Builder with its own new scope; nothing of this
        // scope is copied into it.
        return new Builder();
    }

    public String getExecScope()
    {
        return execScope;
    }

    public String getVersion()
    {
        return version;
    }

    public IssueBean getTestPlan()
    {
        return testPlan;
    }

    public String getEnvironment()
    {
        return environment;
    }

    public String getGroupingField()
    {
        return groupingField;
    }

    public String getFromDate()
    {
        return fromDate;
    }

    /**
     * Only the dates have setters, so they alone can change outside the builder.
     */
    public void setFromDate(String fromDate)
    {
        this.fromDate = fromDate;
    }

    public String getToDate()
    {
        return toDate;
    }

    public void setToDate(String toDate)
    {
        this.toDate = toDate;
    }

    public Boolean getFlattenRequirements()
    {
        return flattenRequirements;
    }

    public Boolean getHideTestRuns()
    {
        return hideTestRuns;
    }

    public List<Long> getProjects()
    {
        return projects;
    }

    /**
     * Sets the values of a new scope one by one.
     */
    public static class Builder
    {
        /**
         * build() hands out this very instance, so calling the builder after build() changes a
         * scope already built. Use one builder per scope.
         */
        private final RequirementScopePreferences preferences = new RequirementScopePreferences();

        public Builder execScope(String execScope)
        {
            preferences.execScope = execScope;
            return this;
        }

        /**
         * Another name for execScope; both set the same field.
         */
        public Builder executionScope(String executionScope)
        {
            return execScope(executionScope);
        }

        public Builder version(String version)
        {
            preferences.version = version;
            return this;
        }

        public Builder testPlan(IssueBean testPlan)
        {
            preferences.testPlan = testPlan;
            return this;
        }

        public Builder environment(String environment)
        {
            preferences.environment = environment;
            return this;
        }

        public Builder groupingField(String groupingField)
        {
            preferences.groupingField = groupingField;
            return this;
        }

        public Builder fromDate(String fromDate)
        {
            preferences.fromDate = fromDate;
            return this;
        }

        public Builder toDate(String toDate)
        {
            preferences.toDate = toDate;
            return this;
        }

        public Builder flattenRequirements(Boolean flattenRequirements)
        {
            preferences.flattenRequirements = flattenRequirements;
            return this;
        }

        public Builder hideTestRuns(Boolean hideTestRuns)
        {
            preferences.hideTestRuns = hideTestRuns;
            return this;
        }

        public Builder projects(List<Long> projects)
        {
            preferences.projects = projects;
            return this;
        }

        public RequirementScopePreferences build()
        {
            return preferences;
        }
    }
}
