package com.soldara.raven.appmigration.beans.test;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One migrated version of a test: its steps, definitions, pre-conditions and version details.
 */
@DoNotObfuscate
public class MigrationTestBean {

    /**
     * The issue id is a long, while the version ids elsewhere are ints.
     */
    @JsonProperty
    private final long issueId;

    @JsonProperty
    private final String versionKey;

    @JsonProperty
    private final String scenarioType;

    @JsonProperty
    private final List<MigrationStepBean> steps;

    /**
     * The definition and the Gherkin definition are separate strings. Nothing here picks one, so
     * both may be set or both null.
     */
    @JsonProperty
    private final String definition;

    @JsonProperty
    private final String gherkinDefinition;

    @JsonProperty
    private final List<String> preconditionIds;

    /**
     * The date is kept as a string, and no format is enforced here.
     */
    @JsonProperty
    private final String updatedDate;

    @JsonProperty
    private final MigrationTestVersionBean version;

    /**
     * Every list is stored as passed, without a copy. The version may be null.
     */
    public MigrationTestBean(long issueId, String versionKey, String scenarioType, List<MigrationStepBean> steps, String definition, String gherkinDefinition, List<String> preconditionIds, String updatedDate, MigrationTestVersionBean version) {
        this.issueId = issueId;
        this.versionKey = versionKey;
        this.scenarioType = scenarioType;
        this.steps = steps;
        this.definition = definition;
        this.gherkinDefinition = gherkinDefinition;
        this.preconditionIds = preconditionIds;
        this.updatedDate = updatedDate;
        this.version = version;
    }

    public long getIssueId() {
        return issueId;
    }

    public String getVersionKey() {
        return versionKey;
    }

    public String getScenarioType() {
        return scenarioType;
    }

    public List<MigrationStepBean> getSteps() {
        return steps;
    }

    public String getDefinition() {
        return definition;
    }

    public String getGherkinDefinition() {
        return gherkinDefinition;
    }

    public List<String> getPreconditionIds() {
        return preconditionIds;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public MigrationTestVersionBean getVersion() {
        return version;
    }
}
