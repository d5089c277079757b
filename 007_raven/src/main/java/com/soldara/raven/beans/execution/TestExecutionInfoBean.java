package com.soldara.raven.beans.execution;

import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * Root element info of an execution. JAXB reads and writes the fields directly, so setter names do
 * not affect the XML.
 */
@XmlRootElement(name = "info")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestExecutionInfoBean {
    private String project;
    private String summary;
    private String description;
    private String version;
    private String user;
    private String revision;
    private String startDate;
    private String finishDate;
    private String testPlanKey;
    /**
     * Starts null, not empty.
     */
    private List<String> testEnvironments;

    public TestExecutionInfoBean() {
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }

    /**
     * testPlanKey has no setter and is only filled through field binding.
     */
    public String getTestPlanKey() {
        return testPlanKey;
    }

    public List<String> getTestEnvironments() {
        return testEnvironments;
    }

    public void setTestEnvironments(List<String> testEnvironments) {
        this.testEnvironments = testEnvironments;
    }

    /**
     * The only setter for startDate, under another name. JAXB still fills startDate through the
     * field, while a setter-based mapper sees a property named start.
     */
    public void setStart(String startDate) {
        this.startDate = startDate;
    }
}
