package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * Copy of a test's definition taken for a test run, so later edits of the test don't change the run.
 */
public interface TestMemento extends Entity {

    String getKey();
    void setKey(String key);

    @StringLength(StringLength.UNLIMITED)
    String getSummary();
    @StringLength(StringLength.UNLIMITED)
    void setSummary(String summary);

    /**
     * Legacy name of the test type, read with TestType.getKindByLegacyName.
     */
    String getType();
    /**
     * Read with getKindByLegacyName, so a blank value reads as NONE and an unknown value as OTHER.
     */
    void setType(String type);

    /**
     * When this is empty, TestRunContext uses ScenarioType.UNKNOWN instead of looking the name up.
     */
    String getCucumberType();
    void setCucumberType(String cucumberType);

    /**
     * TestRunContext gives this as the definition only for the CUCUMBER type.
     */
    @StringLength(StringLength.UNLIMITED)
    String getCucumberSteps();
    @StringLength(StringLength.UNLIMITED)
    void setCucumberSteps(String cucumberSteps);

    /**
     * The definition TestRunContext gives for every type other than CUCUMBER.
     */
    @StringLength(StringLength.UNLIMITED)
    String getGenericPath();
    @StringLength(StringLength.UNLIMITED)
    void setGenericPath(String genericPath);
}
