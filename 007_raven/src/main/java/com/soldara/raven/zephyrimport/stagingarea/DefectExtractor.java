package com.soldara.raven.zephyrimport.stagingarea;

import com.soldara.raven.RavenComponent;

import java.util.Set;

/**
 * Copies the defects of Zephyr schedules and of their step results into the staging area.
 */
@RavenComponent
public interface DefectExtractor {

    /**
     * Stages the schedule defects and the step result defects of the given schedules, under the
     * given id.
     */
    void extractDefects(long projectId, Set<Long> scheduleIds);
}
