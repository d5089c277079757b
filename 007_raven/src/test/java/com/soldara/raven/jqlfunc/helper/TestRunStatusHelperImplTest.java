package com.soldara.raven.jqlfunc.helper;

import static org.junit.Assert.assertEquals;

import com.soldara.raven.statuses.DefaultTestStatusManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The statuses named in a JQL function argument, such as testRunStatus("PASS|fail").
 */
public class TestRunStatusHelperImplTest {

    /** The native statuses only: the custom ones live in the database. */
    private final TestRunStatusHelperImpl helper = new TestRunStatusHelperImpl(new DefaultTestStatusManager(null) {
        @Override
        public List<TestRunStatus> getCustomStatuses() {
            return Collections.emptyList();
        }
    });

    @Test
    public void readsStatusesSeparatedByBarsSkippingBlankAndUnknownNames() {
        // Names are split at bars and trimmed, and case is ignored. The empty name between the two
        // bars and the unknown "nope" are dropped, and the order of the argument is kept.
        assertEquals(List.of(NativeTestRunStatus.PASS, NativeTestRunStatus.FAIL),
                helper.parseStatuses("PASS| fail || nope"));
    }
}
