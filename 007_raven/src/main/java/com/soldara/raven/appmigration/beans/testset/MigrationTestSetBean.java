/*
 * Immutable JSON payload that links one issue id to a list of target issue ids. The list is
 * exposed as a read-only view of the constructor's argument, which must not be null.
 */
package com.soldara.raven.appmigration.beans.testset;

import com.soldara.raven.DoNotObfuscate;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestSetBean {

    @JsonProperty
    private final List<String> testTargetIssueIds;
    @JsonProperty
    private final String issueId;

    public MigrationTestSetBean(final List<String> testTargetIssueIds, final String issueId) {
        this.testTargetIssueIds = Collections.unmodifiableList(testTargetIssueIds);
        this.issueId = issueId;
    }

    public List<String> getTestTargetIssueIds() {
        return testTargetIssueIds;
    }

    public String getIssueId() {
        return issueId;
    }
}
