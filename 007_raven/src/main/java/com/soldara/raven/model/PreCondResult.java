package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * Copy of a pre-condition of the test taken for a test run.
 */
public interface PreCondResult extends Entity {

    /**
     * A copy of the pre-condition, so later edits to its issue do not change what the run
     * recorded.
     */
    TestRun getTestRun();
    void setTestRun(TestRun testRun);

    String getKey();
    void setKey(String key);

    @StringLength(StringLength.UNLIMITED)
    String getSummary();
    @StringLength(StringLength.UNLIMITED)
    void setSummary(String summary);

    String getType();
    void setType(String type);

    @StringLength(StringLength.UNLIMITED)
    String getConditions();
    @StringLength(StringLength.UNLIMITED)
    void setConditions(String conditions);

    /**
     * The position of this pre-condition among those copied for the run.
     */
    int getRank();
    void setRank(int rank);
}
