package com.soldara.raven.service.ravenissueimport.importresultbeans;

import com.atlassian.jira.util.ErrorCollection;

import javax.xml.bind.annotation.XmlElement;

/**
 * Error for a manual test. The summary and project key are serialized next to the test key and
 * messages.
 */
public class ManualTestImportError extends TestImportError {
    @XmlElement
    private final String summary;

    @XmlElement
    private final String projectKey;

    public ManualTestImportError(ErrorCollection errorCollection, String testKey, String summary, String projectKey) {
        super(errorCollection, testKey);
        this.summary = summary;
        this.projectKey = projectKey;
    }

    public String getSummary() {
        return summary;
    }

    public String getProjectKey() {
        return projectKey;
    }
}
