package com.soldara.raven.customfield.bean;

import com.soldara.raven.DoNotObfuscate;

/**
 * The statuses of a test for one environment of a scope: the status and id of the latest run and of the
 * latest run with a final status, and the requirement statuses (enum ordinals) those runs give explicitly.
 * The environment is null for the result of all environments.
 */
@DoNotObfuscate
public class StatusResult {

    private String environment;
    /**
     * Boxed so that a missing run stays null rather than reading as status 0.
     */
    private Integer latestFinal;
    private Integer latest;
    /**
     * Ids of the runs the two statuses above come from. Null when there is no such run.
     */
    private Integer latestFinalId;
    private Integer latestId;
    /**
     * Requirement status ordinals given explicitly by the runs. Null when a run gives none.
     */
    private Integer explicitFinal;
    private Integer explicitNonFinal;

    public StatusResult() {
    }

    /**
     * Copies every field. Strings and Integers are immutable, so the copy shares nothing that can
     * change.
     */
    public StatusResult(StatusResult other) {
        this(other.environment, other.latestFinal, other.latest, other.latestFinalId, other.latestId,
                other.explicitFinal, other.explicitNonFinal);
    }

    /**
     * Leaves both explicit statuses null.
     */
    public StatusResult(String environment, Integer latestFinal, Integer latest, Integer latestFinalId, Integer latestId) {
        this(environment, latestFinal, latest, latestFinalId, latestId, null, null);
    }

    public StatusResult(String environment, Integer latestFinal, Integer latest, Integer latestFinalId, Integer latestId,
                        Integer explicitFinal, Integer explicitNonFinal) {
        this.environment = environment;
        this.latestFinal = latestFinal;
        this.latest = latest;
        this.latestFinalId = latestFinalId;
        this.latestId = latestId;
        this.explicitFinal = explicitFinal;
        this.explicitNonFinal = explicitNonFinal;
    }

    public String getEnvironment() {
        return environment;
    }

    /**
     * Setting the environment to null makes this the result for all environments.
     */
    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public Integer getLatestFinal() {
        return latestFinal;
    }

    public void setLatestFinal(Integer latestFinal) {
        this.latestFinal = latestFinal;
    }

    public Integer getLatest() {
        return latest;
    }

    public void setLatest(Integer latest) {
        this.latest = latest;
    }

    public Integer getLatestFinalId() {
        return latestFinalId;
    }

    public void setLatestFinalId(Integer latestFinalId) {
        this.latestFinalId = latestFinalId;
    }

    public Integer getLatestId() {
        return latestId;
    }

    public void setLatestId(Integer latestId) {
        this.latestId = latestId;
    }

    public Integer getExplicitFinal() {
        return explicitFinal;
    }

    public void setExplicitFinal(Integer explicitFinal) {
        this.explicitFinal = explicitFinal;
    }

    public Integer getExplicitNonFinal() {
        return explicitNonFinal;
    }

    public void setExplicitNonFinal(Integer explicitNonFinal) {
        this.explicitNonFinal = explicitNonFinal;
    }
}
