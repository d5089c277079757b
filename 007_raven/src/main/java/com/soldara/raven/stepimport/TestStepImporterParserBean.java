package com.soldara.raven.stepimport;

import com.atlassian.jira.issue.Issue;

import java.io.File;

/**
 * What a step import parser reads: the uploaded file, the date and date-time patterns its values are
 * written in, and the test and test version the steps go to.
 */
public class TestStepImporterParserBean {

    private final File file;
    private final String dateFormat;
    private final String dateTimeFormat;
    private final Issue issue;
    /**
     * May be null; it is passed unchanged to every imported step.
     */
    private final Integer testVersionId;

    /**
     * Holds the values as given; blank patterns and a null issue are allowed.
     */
    public TestStepImporterParserBean(File file, String dateFormat, String dateTimeFormat, Issue issue, Integer testVersionId) {
        this.file = file;
        this.dateFormat = dateFormat;
        this.dateTimeFormat = dateTimeFormat;
        this.issue = issue;
        this.testVersionId = testVersionId;
    }

    public File getFile() {
        return file;
    }

    /**
     * Blank leaves the default pattern; anything else must parse as a SimpleDateFormat pattern.
     */
    public String getDateFormat() {
        return dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public Issue getIssue() {
        return issue;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }
}
