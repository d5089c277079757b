/*
 * Immutable JSON payload that links one test plan issue to the issue ids of the tests it targets,
 * serialized by Jackson through the annotated fields.
 */
package com.soldara.raven.appmigration.beans.testplan;

import com.soldara.raven.DoNotObfuscate;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestPlanBean {

    @JsonProperty
    private final String issueId;

    @JsonProperty
    private final List<String> testTargetIssueIds;

    /**
     * testTargetIssueIds must be non-null, and it is exposed only as a read-only view.
     */
    public MigrationTestPlanBean(String issueId, List<String> testTargetIssueIds) {
        this.issueId = issueId;
        this.testTargetIssueIds = Collections.unmodifiableList(testTargetIssueIds);
    }

    public String getIssueId() {
        return issueId;
    }

    public List<String> getTestTargetIssueIds() {
        return testTargetIssueIds;
    }
}
