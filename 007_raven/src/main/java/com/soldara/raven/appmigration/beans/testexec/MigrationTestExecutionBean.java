/*
 * Immutable JSON payload for one test execution issue in a migration. It carries the issue id, the
 * ids of its tests, test plans and environments, and its fix versions. Jackson writes each
 * annotated field, and the getters return the stored values unchanged.
 */
package com.soldara.raven.appmigration.beans.testexec;

import com.soldara.raven.DoNotObfuscate;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestExecutionBean {

    @JsonProperty
    private final String issueId;

    @JsonProperty
    private final List<String> tests;

    @JsonProperty
    private final List<String> testPlans;

    @JsonProperty
    private final List<String> testEnvironments;

    @JsonProperty
    private final List<MigrationFixVersionBean> fixVersions;

    /**
     * tests, testPlans and testEnvironments must be non-null, because Collections.unmodifiableList
     * throws NullPointerException on null. They become read-only views, so later changes to the
     * caller's lists still show through. fixVersions is kept exactly as passed.
     */
    public MigrationTestExecutionBean(String issueId, List<String> tests, List<String> testPlans, List<String> testEnvironments, List<MigrationFixVersionBean> fixVersions) {
        this.issueId = issueId;
        this.tests = Collections.unmodifiableList(tests);
        this.testPlans = Collections.unmodifiableList(testPlans);
        this.testEnvironments = Collections.unmodifiableList(testEnvironments);
        this.fixVersions = fixVersions;
    }

    public String getIssueId() {
        return issueId;
    }

    public List<String> getTests() {
        return tests;
    }

    public List<String> getTestPlans() {
        return testPlans;
    }

    public List<String> getTestEnvironments() {
        return testEnvironments;
    }

    public List<MigrationFixVersionBean> getFixVersions() {
        return fixVersions;
    }
}
