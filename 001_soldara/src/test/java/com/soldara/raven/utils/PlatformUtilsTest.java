package com.soldara.raven.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The version gate the data access code takes its host-dependent paths by; the host here reports 8.20.0.
 */
public class PlatformUtilsTest {

    @Test
    public void comparesMajorThenMinorVersionOfTheHost() {
        assertTrue(PlatformUtils.isJiraVersionBiggerOrEqualThan(8, 1));
        assertTrue(PlatformUtils.isJiraVersionBiggerOrEqualThan(8, 20));
        // 7.99 passes and 8.21 fails: the major version decides first, then the minor is compared
        // against 20.
        assertTrue(PlatformUtils.isJiraVersionBiggerOrEqualThan(7, 99));
        assertFalse(PlatformUtils.isJiraVersionBiggerOrEqualThan(8, 21));
        assertFalse(PlatformUtils.isJiraVersionBiggerOrEqualThan(9, 0));
    }
}
