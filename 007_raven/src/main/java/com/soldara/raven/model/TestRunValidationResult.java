package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A validation result of a test run.
 */
@Table("TestRunValResult")
public interface TestRunValidationResult extends Entity {

    TestRun getTestRun();
    void setTestRun(TestRun testRun);

    int getStatus();
    void setStatus(int status);

    @StringLength(StringLength.UNLIMITED)
    String getData();
    @StringLength(StringLength.UNLIMITED)
    void setData(String data);
}
