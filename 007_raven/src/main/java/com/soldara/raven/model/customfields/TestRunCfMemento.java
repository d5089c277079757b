/*
 * Stores, for one test run, a custom field's string id, name, type, rank and required flag, tied
 * to the run through a TestRun reference.
 */
package com.soldara.raven.model.customfields;

import com.soldara.raven.model.TestRun;

import net.java.ao.Entity;

public interface TestRunCfMemento extends Entity {
    /**
     * Each constant is a column name, so FIELD_NAME, FIELD_TYPE, FIELD_RANK and FIELD_REQUIRED map
     * to the unprefixed NAME, TYPE, RANK and REQUIRED columns, and TEST_RUN maps to TEST_RUN_ID.
     */
    static final String ID = "ID";
    static final String FIELD_ID = "FIELD_ID";
    static final String FIELD_NAME = "NAME";
    static final String FIELD_TYPE = "TYPE";
    static final String FIELD_RANK = "RANK";
    static final String FIELD_REQUIRED = "REQUIRED";
    static final String TEST_RUN = "TEST_RUN_ID";

    public String getFieldId();

    public void setFieldId(String id);

    public String getName();

    public void setName(String name);

    CustomFieldType2 getType();

    void setType(CustomFieldType2 type);

    public long getRank();

    public void setRank(long rank);

    public boolean getRequired();

    public void setRequired(boolean required);

    public TestRun getTestRun();

    public void setTestRun(TestRun testRun);
}
