package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A pre-condition of a migrated test run or test version: the owning run or version id, the pre-condition issue (key or id), its definition and rank.
 */
@DoNotObfuscate
public class MigrationTestRunPreConditionBean {

    @JsonProperty
    private final int entityOwner;

    /**
     * This is the only field that is not final, so setId can replace a key with an id after
     * construction.
     */
    @JsonProperty
    private String id;

    @JsonProperty
    private final String conditions;

    @JsonProperty
    private final int rank;

    public MigrationTestRunPreConditionBean(int entityOwner, String id, String conditions, int rank) {
        this.entityOwner = entityOwner;
        this.id = id;
        this.conditions = conditions;
        this.rank = rank;
    }

    public int getEntityOwner() {
        return entityOwner;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConditions() {
        return conditions;
    }

    public int getRank() {
        return rank;
    }
}
