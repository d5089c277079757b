package com.soldara.raven.preferences.beans;

import com.soldara.raven.beans.user.UserJsonBean;
import com.soldara.raven.rest.internal.SavedFilterResource;
import java.util.List;

/**
 * The values and saved choices of the test executions report's filters.
 */
public class TestExecutionFiltersValuesBean
{
    /**
     * Each getter returns the list or bean it holds, not a copy, so a caller that edits a returned
     * list also changes this bean.
     */
    private List<String> projects;
    private String filterscopepref;
    private String testPlanKeypref;
    private String environmentpref;
    private String versionpref;
    /**
     * The saved filter is held twice: as the chosen value here and as the full bean below. Nothing
     * in this class keeps the two in step, so whoever fills one must fill the other.
     */
    private String savedFilterpref;
    private SavedFilterResource.FilterSearchBean savedFilter;
    private UserJsonBean assigneepref;
    private String statuspref;
    private String resolutionpref;
    private String contains;
    /**
     * Option lists sit beside the single chosen values, for example resolutions beside
     * resolutionpref. Nothing here checks that a chosen value is one of its options.
     */
    private List<String> fixVersions;
    private List<String> resolutions;
    private String testPlanIssueIcon;
    /**
     * False unless set.
     */
    private boolean requiresExperimentalDialog2;

    /**
     * Leaves every field null and the flag false. Callers fill the bean through the setters.
     */
    public TestExecutionFiltersValuesBean()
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

    public String getFilterscopepref()
    {
        return filterscopepref;
    }

    public void setFilterscopepref(String filterscopepref)
    {
        this.filterscopepref = filterscopepref;
    }

    public String getTestPlanKeypref()
    {
        return testPlanKeypref;
    }

    public void setTestPlanKeypref(String testPlanKeypref)
    {
        this.testPlanKeypref = testPlanKeypref;
    }

    public String getEnvironmentpref()
    {
        return environmentpref;
    }

    public void setEnvironmentpref(String environmentpref)
    {
        this.environmentpref = environmentpref;
    }

    public String getVersionpref()
    {
        return versionpref;
    }

    public void setVersionpref(String versionpref)
    {
        this.versionpref = versionpref;
    }

    public String getSavedFilterpref()
    {
        return savedFilterpref;
    }

    public void setSavedFilterpref(String savedFilterpref)
    {
        this.savedFilterpref = savedFilterpref;
    }

    public SavedFilterResource.FilterSearchBean getSavedFilter()
    {
        return savedFilter;
    }

    public void setSavedFilter(SavedFilterResource.FilterSearchBean savedFilter)
    {
        this.savedFilter = savedFilter;
    }

    public UserJsonBean getAssigneepref()
    {
        return assigneepref;
    }

    public void setAssigneepref(UserJsonBean assigneepref)
    {
        this.assigneepref = assigneepref;
    }

    public String getStatuspref()
    {
        return statuspref;
    }

    public void setStatuspref(String statuspref)
    {
        this.statuspref = statuspref;
    }

    public String getResolutionpref()
    {
        return resolutionpref;
    }

    public void setResolutionpref(String resolutionpref)
    {
        this.resolutionpref = resolutionpref;
    }

    public String getContains()
    {
        return contains;
    }

    public void setContains(String contains)
    {
        this.contains = contains;
    }

    public List<String> getFixVersions()
    {
        return fixVersions;
    }

    public void setFixVersions(List<String> fixVersions)
    {
        this.fixVersions = fixVersions;
    }

    public List<String> getResolutions()
    {
        return resolutions;
    }

    public void setResolutions(List<String> resolutions)
    {
        this.resolutions = resolutions;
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
