package com.soldara.raven.statuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * How a status written in a result file or a request is found: by name, ignoring case and blanks, else by
 * its id.
 */
public class DefaultTestStatusManagerTest {

    /** The native statuses only: the custom ones live in the database. */
    private final TestStatusManager statuses = new DefaultTestStatusManager(null) {
        // This override keeps the manager away from the database, which is why the constructor may
        // get null.
        @Override
        public List<TestRunStatus> getCustomStatuses() {
            return Collections.emptyList();
        }
    };

    @Test
    public void findsAStatusByNameOrById() {
        assertEquals(NativeTestRunStatus.PASS, statuses.getStatus(" pass "));
        // An id is found whether it is given as text or as a number.
        assertEquals(NativeTestRunStatus.FAIL, statuses.getStatus(String.valueOf(NativeTestRunStatus.FAIL.getId())));
        assertEquals(NativeTestRunStatus.ABORTED, statuses.getStatus(NativeTestRunStatus.ABORTED.getId()));
    }

    @Test
    public void findsNoneForBlankOrUnknownText() {
        assertNull(statuses.getStatus(" "));
        // Only whole names match, so "PASSED" does not find "pass".
        assertNull(statuses.getStatus("PASSED"));
        // 99999999999 lies beyond the int range, yet it gives null instead of an exception.
        assertNull(statuses.getStatus("99999999999"));
    }
}
