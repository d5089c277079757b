package com.soldara.raven.model;

import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.model.testversion.TestVersion;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

/**
 * One step of a manual test version; a step that calls another test holds the call.
 */
@Preload
public interface TestStep extends Entity {

    /**
     * The test issue id, indexed because a test's steps are looked up by it.
     */
    @Indexed
    Long getIssue();
    void setIssue(Long issue);

    /**
     * The position of the step within its test.
     */
    int getIndex();
    void setIndex(int index);

    @StringLength(StringLength.UNLIMITED)
    String getStep();
    @StringLength(StringLength.UNLIMITED)
    void setStep(String step);

    @StringLength(StringLength.UNLIMITED)
    String getData();
    @StringLength(StringLength.UNLIMITED)
    void setData(String data);

    @StringLength(StringLength.UNLIMITED)
    String getExpectedResult();
    @StringLength(StringLength.UNLIMITED)
    void setExpectedResult(String expectedResult);

    /**
     * Set only for a step that calls another test.
     */
    TestCall getTestCall();
    void setTestCall(TestCall testCall);

    /**
     * The test version the step belongs to.
     */
    TestVersion getTestVersion();
    void setTestVersion(TestVersion testVersion);
}
