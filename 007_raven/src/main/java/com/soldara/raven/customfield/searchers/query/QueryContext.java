package com.soldara.raven.customfield.searchers.query;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of the search running in the current thread (such as the analysis group and environment of
 * a status search), set by the caller before the search and cleared after it.
 */
public final class QueryContext {

    /**
     * Each thread has its own map, so searches running at the same time never see each other's
     * parameters.
     */
    private static final ThreadLocal<Map<String, String>> PARAMETERS = ThreadLocal.withInitial(HashMap::new);

    private QueryContext() {
    }

    public static void setParameter(final String name, final String value) {
        PARAMETERS.get().put(name, value);
    }

    /** The value set in this thread; null when none is. */
    public static String getParameter(final String name) {
        return PARAMETERS.get().get(name);
    }

    public static void clear() {
        // This removes the map, not just its entries. The next access in the thread starts with a
        // fresh empty map, so one search's parameters never reach the next search on a reused
        // thread.
        PARAMETERS.remove();
    }
}
