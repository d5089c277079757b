package com.soldara.raven.preferences.beans;

import com.soldara.raven.beans.user.UserJsonBean;
import com.soldara.raven.rest.internal.SavedFilterResource;
import java.util.List;

/**
 * The values and saved choices of the test runs report's filters.
 */
public class TestRunFiltersValuesBean
{
    /**
     * The getters return the held lists and user beans themselves, not copies, so changing a
     * returned list changes this bean.
     */
    private List<String> projects;
    private String filterScopePref;
    /**
     * The saved filter is kept twice: as the chosen value here and as the full bean below. Nothing
     * here keeps the two in step.
     */
    private String savedFilterPref;
    private SavedFilterResource.FilterSearchBean savedFilter;
    private String testPlanPref;
    /**
     * Each chosen value that has options sits next to its list: fixVersionPref with fixVersions,
     * testComponentPref with testComponents, testRunStatusPref with testRunStatuses and
     * testPriorityPref with testPriorities. Nothing ties a chosen value to its list.
     */
    private String fixVersionPref;
    private List<String> fixVersions;
    private String revisionPref;
    private String testContainsPref;
    private String testExecutionContainsPref;
    private String testComponentPref;
    private List<String> testComponents;
    private String testEnvironmentPref;
    private String testRunStatusPref;
    private List<String> testRunStatuses;
    private String testPriorityPref;
    private List<String> testPriorities;
    /**
     * Both user choices are held as user beans here, while TestRunsReportPreferences keeps
     * testRunAssignee and executedBy as strings. Moving values between the two classes needs a
     * conversion.
     */
    private UserJsonBean testRunAssigneePref;
    private UserJsonBean executedByPref;
    private String testPlanIssueIcon;
    /**
     * False unless set.
     */
    private boolean requiresExperimentalDialog2;

    /**
     * Leaves every field null and the flag false until the setters fill them.
     */
    public TestRunFiltersValuesBean()
    {
    }

    public List<String> getProjects()
    {
        return projects;
    }

    public void setProjects(List<String> projects)
    {
        this.projects = projects;
    }

    public String getFilterScopePref()
    {
        return filterScopePref;
    }

    public void setFilterScopePref(String filterScopePref)
    {
        this.filterScopePref = filterScopePref;
    }

    public String getSavedFilterPref()
    {
        return savedFilterPref;
    }

    public void setSavedFilterPref(String savedFilterPref)
    {
        this.savedFilterPref = savedFilterPref;
    }

    public SavedFilterResource.FilterSearchBean getSavedFilter()
    {
        return savedFilter;
    }

    public void setSavedFilter(SavedFilterResource.FilterSearchBean savedFilter)
    {
        this.savedFilter = savedFilter;
    }

    public String getTestPlanPref()
    {
        return testPlanPref;
    }

    public void setTestPlanPref(String testPlanPref)
    {
        this.testPlanPref = testPlanPref;
    }

    public String getFixVersionPref()
    {
        return fixVersionPref;
    }

    public void setFixVersionPref(String fixVersionPref)
    {
        this.fixVersionPref = fixVersionPref;
    }

    public List<String> getFixVersions()
    {
        return fixVersions;
    }

    public void setFixVersions(List<String> fixVersions)
    {
        this.fixVersions = fixVersions;
    }

    public String getRevisionPref()
    {
        return revisionPref;
    }

    public void setRevisionPref(String revisionPref)
    {
        this.revisionPref = revisionPref;
    }

    public String getTestContainsPref()
    {
        return testContainsPref;
    }

    public void setTestContainsPref(String testContainsPref)
    {
        this.testContainsPref = testContainsPref;
    }

    public String getTestExecutionContainsPref()
    {
        return testExecutionContainsPref;
    }

    public void setTestExecutionContainsPref(String testExecutionContainsPref)
    {
        this.testExecutionContainsPref = testExecutionContainsPref;
    }

    public String getTestComponentPref()
    {
        return testComponentPref;
    }

    public void setTestComponentPref(String testComponentPref)
    {
        this.testComponentPref = testComponentPref;
    }

    public List<String> getTestComponents()
    {
        return testComponents;
    }

    public void setTestComponents(List<String> testComponents)
    {
        this.testComponents = testComponents;
    }

    public String getTestEnvironmentPref()
    {
        return testEnvironmentPref;
    }

    public void setTestEnvironmentPref(String testEnvironmentPref)
    {
        this.testEnvironmentPref = testEnvironmentPref;
    }

    public String getTestRunStatusPref()
    {
        return testRunStatusPref;
    }

    public void setTestRunStatusPref(String testRunStatusPref)
    {
        this.testRunStatusPref = testRunStatusPref;
    }

    public List<String> getTestRunStatuses()
    {
        return testRunStatuses;
    }

    public void setTestRunStatuses(List<String> testRunStatuses)
    {
        this.testRunStatuses = testRunStatuses;
    }

    public String getTestPriorityPref()
    {
        return testPriorityPref;
    }

    public void setTestPriorityPref(String testPriorityPref)
    {
        this.testPriorityPref = testPriorityPref;
    }

    public List<String> getTestPriorities()
    {
        return testPriorities;
    }

    public void setTestPriorities(List<String> testPriorities)
    {
        this.testPriorities = testPriorities;
    }

    public UserJsonBean getTestRunAssigneePref()
    {
        return testRunAssigneePref;
    }

    public void setTestRunAssigneePref(UserJsonBean testRunAssigneePref)
    {
        this.testRunAssigneePref = testRunAssigneePref;
    }

    public UserJsonBean getExecutedByPref()
    {
        return executedByPref;
    }

    public void setExecutedByPref(UserJsonBean executedByPref)
    {
        this.executedByPref = executedByPref;
    }

    public String getTestPlanIssueIcon()
    {
        return testPlanIssueIcon;
    }

    public void setTestPlanIssueIcon(String testPlanIssueIcon)
    {
        this.testPlanIssueIcon = testPlanIssueIcon;
    }

    public boolean isRequiresExperimentalDialog2()
    {
        return requiresExperimentalDialog2;
    }

    public void setRequiresExperimentalDialog2(boolean requiresExperimentalDialog2)
    {
        this.requiresExperimentalDialog2 = requiresExperimentalDialog2;
    }
}
