/*
 * Holds one value for a test run custom field memento, linked by a plain indexed integer id rather
 * than an entity reference.
 */
package com.soldara.raven.model.customfields;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

public interface TestRunCfValue extends Entity {
    public static final String ID = "ID";
    public static final String TEST_RUN_CF_MEMENTO_ID = "TEST_RUN_CF_MEMENTO_ID";
    public static final String VALUE = "VALUE";

    @Indexed
    public int getTestRunCfMementoId();

    public void setTestRunCfMementoId(int testRunCfMementoId);

    public String getValue();

    /**
     * The unlimited length lets the value column hold text longer than the default string size.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setValue(String value);
}
