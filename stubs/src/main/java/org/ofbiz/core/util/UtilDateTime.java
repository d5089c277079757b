// Stand-in for the Jira host API (org.ofbiz).
package org.ofbiz.core.util;

import java.sql.Timestamp;

public final class UtilDateTime {
    private UtilDateTime() {
    }

    public static Timestamp nowTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }
}
