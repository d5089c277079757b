// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CollectionBuilder {
    private CollectionBuilder() {
    }

    @SafeVarargs
    public static <T> List<T> list(T... elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }
}
