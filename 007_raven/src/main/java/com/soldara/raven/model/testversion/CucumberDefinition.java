package com.soldara.raven.model.testversion;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

/**
 * The Gherkin definition of a Cucumber test in one test version.
 */
public interface CucumberDefinition extends Entity {

    /**
     * Id of the test issue.
     */
    @Indexed
    Long getEntityId();
    void setEntityId(Long entityId);

    TestVersion getTestVersion();
    void setTestVersion(TestVersion testVersion);

    /**
     * The ScenarioType name.
     */
    String getType();
    void setType(String type);

    /**
     * Unlimited length, because a Gherkin definition can outgrow a default string column; the
     * getter and the setter both carry the annotation.
     */
    @StringLength(StringLength.UNLIMITED)
    String getValue();
    @StringLength(StringLength.UNLIMITED)
    void setValue(String value);
}
