package com.soldara.raven.issue.view.testplan.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.beans.user.UserJsonBean;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The filters of the Test Plan panel, as saved for a Test Plan or offered by default. The offered filters carry
 * the test run statuses to choose from and the logged-in user; the saved ones carry the filter values (JSON of the
 * filter tabs) and the JQL of the basic tab.
 */
@XmlRootElement(name = "filters")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestPlanFiltersBean {

    /**
     * Only the offered filters set statuses and currentUser, and only the saved ones set
     * filtersValue and basicTabJql. The other pair stays null and is left out of the output.
     */
    @XmlElement
    private List<TestRunStatusBean> statuses;
    @XmlElement
    private UserJsonBean currentUser;
    /**
     * filtersValue is JSON kept as one opaque string; this bean never parses it.
     */
    @XmlElement
    private String filtersValue;
    @XmlElement
    private String basicTabJql;

    /**
     * JAXB needs a no-argument constructor to unmarshal.
     */
    private TestPlanFiltersBean() {
        // For XML serialization
    }

    /**
     * The filters offered by default: nothing is selected yet.
     */
    public TestPlanFiltersBean(UserJsonBean currentUser, List<TestRunStatusBean> statuses) {
        this.currentUser = currentUser;
        this.statuses = statuses;
    }

    /**
     * The filters saved for a Test Plan; statuses and currentUser stay null.
     */
    public TestPlanFiltersBean(String filtersValue, String basicTabJql) {
        this.filtersValue = filtersValue;
        this.basicTabJql = basicTabJql;
    }

    public List<TestRunStatusBean> getStatuses() {
        return statuses;
    }

    /**
     * The setters let either kind be filled in after construction. Nothing here keeps the offered
     * and saved fields apart.
     */
    public void setStatuses(List<TestRunStatusBean> statuses) {
        this.statuses = statuses;
    }

    public UserJsonBean getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(UserJsonBean currentUser) {
        this.currentUser = currentUser;
    }

    public String getFiltersValue() {
        return filtersValue;
    }

    public void setFiltersValue(String filtersValue) {
        this.filtersValue = filtersValue;
    }

    public String getBasicTabJql() {
        return basicTabJql;
    }

    public void setBasicTabJql(String basicTabJql) {
        this.basicTabJql = basicTabJql;
    }
}
