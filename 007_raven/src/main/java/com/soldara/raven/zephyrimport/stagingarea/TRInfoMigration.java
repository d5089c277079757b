package com.soldara.raven.zephyrimport.stagingarea;

import net.java.ao.Entity;

/**
 * One staged row of the Zephyr import: a value (such as the defect issue ids, as a JSON array)
 * that belongs to an imported test run and, for step data, to one of its step results.
 */
public interface TRInfoMigration extends Entity {

    long getNewTestRunId();

    long getNewTestStepResultId();

    String getValue();
}
