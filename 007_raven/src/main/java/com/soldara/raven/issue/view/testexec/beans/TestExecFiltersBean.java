/*
 * Carries the filter state of a test-execution view as a JAXB object rooted at a filters element.
 * Field access means values are read and written straight from the fields. Three constructors fill
 * different subsets: current user plus statuses, the filters value plus basic-tab JQL, or every
 * field. Anything not passed stays null. EMPTY is one shared instance built by createEmpty, and
 * the setters let callers adjust other instances after construction.
 */
package com.soldara.raven.issue.view.testexec.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.beans.user.UserJsonBean;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "filters")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestExecFiltersBean
{
    @XmlElement
    private List<TestRunStatusBean> statuses;
    @XmlElement
    private List<String> statusesToFilter;
    @XmlElement
    private String statusesToFilterString;
    @XmlElement
    private String filterText;
    @XmlElement
    private List<String> components;
    @XmlElement
    private String componentsString;
    @XmlElement
    private String assignee;
    @XmlElement
    private String assigneeFullName;
    @XmlElement
    private String testSet;
    @XmlElement
    private String filtersValue;
    @XmlElement
    private String basicTabJql;
    private UserJsonBean currentUser;

    private TestExecFiltersBean()
    {
        // For XML serialization
    }

    /**
     * Only statuses and currentUser are set; every filter list and string stays null, unlike
     * EMPTY, which uses empty lists.
     */
    public TestExecFiltersBean(UserJsonBean currentUser, List<TestRunStatusBean> statuses)
    {
        this.statuses = statuses;
        this.currentUser = currentUser;
    }

    /**
     * Only filtersValue and basicTabJql are set; statuses, currentUser and all other filters stay
     * null.
     */
    public TestExecFiltersBean(String filtersValue, String basicTabJql)
    {
        this.filtersValue = filtersValue;
        this.basicTabJql = basicTabJql;
    }

    /**
     * Parameter order differs from field order: currentUser comes before statuses, and
     * filtersValue and basicTabJql come last. Positional calls such as createEmpty must follow
     * this list, not the field declarations.
     */
    public TestExecFiltersBean(UserJsonBean currentUser, List<TestRunStatusBean> statuses, List<String> statusesToFilter, String statusesToFilterString,
                               String filterText, List<String> components, String componentsString, String assignee, String assigneeFullName, String testSet,
                               String filtersValue, String basicTabJql)
    {
        this.statuses = statuses;
        this.currentUser = currentUser;
        this.statusesToFilter = statusesToFilter;
        this.statusesToFilterString = statusesToFilterString;
        this.filterText = filterText;
        this.components = components;
        this.componentsString = componentsString;
        this.assignee = assignee;
        this.assigneeFullName = assigneeFullName;
        this.testSet = testSet;
        this.filtersValue = filtersValue;
        this.basicTabJql = basicTabJql;
    }

    public List<TestRunStatusBean> getStatuses()
    {
        return statuses;
    }

    public void setStatuses(List<TestRunStatusBean> statuses)
    {
        this.statuses = statuses;
    }

    public List<String> getStatusesToFilter()
    {
        return statusesToFilter;
    }

    public void setStatusesToFilter(List<String> statusesToFilter)
    {
        this.statusesToFilter = statusesToFilter;
    }

    public String getStatusesToFilterString()
    {
        return statusesToFilterString;
    }

    public void setStatusesToFilterString(String statusesToFilterString)
    {
        this.statusesToFilterString = statusesToFilterString;
    }

    public String getFilterText()
    {
        return filterText;
    }

    public void setFilterText(String filterText)
    {
        this.filterText = filterText;
    }

    public List<String> getComponents()
    {
        return components;
    }

    public void setComponents(List<String> components)
    {
        this.components = components;
    }

    public String getComponentsString()
    {
        return componentsString;
    }

    public void setComponentsString(String componentsString)
    {
        this.componentsString = componentsString;
    }

    public String getAssignee()
    {
        return assignee;
    }

    public void setAssignee(String assignee)
    {
        this.assignee = assignee;
    }

    public String getAssigneeFullName()
    {
        return assigneeFullName;
    }

    public void setAssigneeFullName(String assigneeFullName)
    {
        this.assigneeFullName = assigneeFullName;
    }

    public String getTestSet()
    {
        return testSet;
    }

    public void setTestSet(String testSet)
    {
        this.testSet = testSet;
    }

    public UserJsonBean getCurrentUser()
    {
        return currentUser;
    }

    public void setCurrentUser(UserJsonBean currentUser)
    {
        this.currentUser = currentUser;
    }

    public String getFiltersValue()
    {
        return filtersValue;
    }

    public void setFiltersValue(String filtersValue)
    {
        this.filtersValue = filtersValue;
    }

    public String getBasicTabJql()
    {
        return basicTabJql;
    }

    public void setBasicTabJql(String basicTabJql)
    {
        this.basicTabJql = basicTabJql;
    }

    /**
     * One shared instance for callers that need a filters bean with no selections; the same object
     * is returned to every caller that reads it.
     */
    public static final TestExecFiltersBean EMPTY = createEmpty();

    private static TestExecFiltersBean createEmpty()
    {
        // Traced against the twelve parameters: currentUser is null, and statuses,
        // statusesToFilter and components get immutable empty lists. statusesToFilterString,
        // filterText, componentsString, assignee, assigneeFullName, testSet, filtersValue and
        // basicTabJql are null. Adding to those lists throws UnsupportedOperationException, so
        // replace them through the setters instead.
        return new TestExecFiltersBean(null, Collections.<TestRunStatusBean>emptyList(), Collections.<String>emptyList(), null, null,
                                       Collections.<String>emptyList(), null, null, null, null, null, null);
    }
}
