package com.soldara.raven.beans.tabpanel;

import com.soldara.raven.beans.TestRunStatusBean;
import java.util.Map;

/**
 * Has no setters; the column map and run status bean are stored as passed, so later changes the
 * caller makes to them show through.
 */
public class TestIssueBean {
    private Long id;
    private String key;
    private String summary;
    private String description;
    private String testType;
    private Map<String, String> columnValues;
    private TestRunStatusBean testRunStatus;

    /**
     * Any argument may be null; nothing is checked or defaulted here.
     */
    public TestIssueBean(Long id, String key, String summary, String description, String testType, Map<String, String> columnValues, TestRunStatusBean testRunStatus) {
        this.id = id;
        this.key = key;
        this.summary = summary;
        this.description = description;
        this.testType = testType;
        this.columnValues = columnValues;
        this.testRunStatus = testRunStatus;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getTestType() {
        return testType;
    }

    public Map<String, String> getColumnValues() {
        return columnValues;
    }

    public TestRunStatusBean getTestRunStatus() {
        return testRunStatus;
    }
}
