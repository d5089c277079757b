package com.soldara.raven.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import java.util.ArrayList;
import java.util.List;

public class TestStepFieldValuesBean {
    private long testId;
    private List<FieldValuesBean> fieldValuesBeans;
    private Integer testVersionId;

    public TestStepFieldValuesBean(long testId, List<FieldValuesBean> fieldValuesBeans, Integer testVersionId) {
        this.testId = testId;
        this.fieldValuesBeans = fieldValuesBeans;
        this.testVersionId = testVersionId;
    }

    public long getTestId() {
        return testId;
    }

    public List<FieldValuesBean> getFieldValuesBeans() {
        return fieldValuesBeans;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }

    /**
     * The version id is the only field with a setter; as an Integer it may be null.
     */
    public void setTestVersionId(Integer testVersionId) {
        this.testVersionId = testVersionId;
    }

    /**
     * Starts with a fresh mutable list so callers can add field values. A null issue or issue id
     * throws, since the id is unboxed to long.
     */
    public static TestStepFieldValuesBean empty(Issue issue, Integer testVersionId) {
        return new TestStepFieldValuesBean(issue.getId(), new ArrayList<>(), testVersionId);
    }
}
