package com.soldara.raven.zephyrimport.stagingarea;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.zephyrimport.ImportContext;
import com.soldara.raven.zephyrimport.UnarchivedLinks;
import com.soldara.raven.zephyrimport.bean.ExecutionMappingKey;

import java.util.List;
import java.util.Map;

/**
 * Copies the Zephyr schedules of a batch of test issues, with their step results, defects and
 * attachments, into the staging area.
 */
@RavenComponent
public interface ScheduleExtractor {

    /**
     * The number of Zephyr schedules of the project.
     */
    long countSchedules(long projectId);

    /**
     * Stages the schedules of the given test issues in each of the Test Executions, mapping their
     * statuses with the given mappings.
     */
    void extractSchedules(UnarchivedLinks links, Map<ExecutionMappingKey, Long> executionsByKey, List<Long> issueIds);

    /**
     * Stages the schedules of the given test issues of the import in each of the Test Executions.
     */
    void stageSchedules(ImportContext importContext, Map<ExecutionMappingKey, Long> executionsByKey, List<Long> issueIds);
}
