package com.soldara.raven.imports.project.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TimeTracking;
import com.soldara.raven.util.ClassUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the timers of test runs. A timer is made again for the run created from its old run,
 * and the old-to-new timer ids are recorded for the worklog import.
 */
@RavenComponent
@RavenTargetClass(targetClass = TimeTracking.class)
public class TimeTrackingImport extends AbstractEntityImport {
    private static final Logger LOG = LoggerFactory.getLogger(TimeTrackingImport.class);

    /**
     * Old timer id to old test run id, filled by the test run import.
     */
    static final String timeTrackingMapperName = "com.soldara.plugins.xray"
            + TableNameSingleton.getInstance().getTableName(TimeTracking.class) + "-old-time-tracking-old-test-run";
    /**
     * Same mapper as timeTrackingMapperName, so the test run import must have filled it before
     * timers are handled.
     */
    static final String oldTestRunMapperKey = timeTrackingMapperName;
    /**
     * Old timer id to new timer id.
     */
    static final String timeTrackingMapperKey = "com.soldara.plugins.xray"
            + TableNameSingleton.getInstance().getTableName(TimeTracking.class) + "-new-time-tracking";

    private final ActiveObjects activeObjects;

    public TimeTrackingImport(final ActiveObjects activeObjects) {
        super(TimeTracking.class);
        this.activeObjects = activeObjects;
    }

    @Override
    public void handleEntity(final String entityName, final Map<String, Object> entityValues) {
        if (!handlesEntity(entityName)) {
            return;
        }
        final Long id = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
        if (id == null) {
            LOG.error("Incorrect entry: {}", entityValues);
            return;
        }
        // Two hops: old timer id to old run id, then old run id to new run id from TestRunImport.
        // A timer whose run was not imported is dropped.
        final Optional<TestRun> testRun = findMappedId(oldTestRunMapperKey, id)
                .flatMap(oldTestRunId -> findMappedId(TestRunImport.newTestRunMapperKey, oldTestRunId))
                .map(newTestRunId -> activeObjects.get(TestRun.class, newTestRunId.intValue()));
        // The null check covers a new run id with no row behind it.
        if (!testRun.isPresent() || testRun.get() == null) {
            return;
        }
        final Map<String, Object> params = new HashMap<>();
        // A missing or non-numeric value is stored as 0.
        params.put("ELAPSED_TIME", ClassUtil.safeCast(entityValues.get("ELAPSED_TIME"), Long.class).orElse(0L));
        params.put("START_DATE", ClassUtil.safeCast(entityValues.get("START_DATE"), Long.class).orElse(0L));
        final TimeTracking timeTracking = activeObjects.create(TimeTracking.class, params);
        // The run is saved after the link is set; without save the run would not point at the new
        // timer.
        testRun.get().setTimeTracking(timeTracking);
        testRun.get().save();
        // Recorded last, only once the timer exists, for the worklog import to resolve its timer.
        storeMappedId(timeTrackingMapperKey, id, timeTracking.getID());
    }
}
