// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.resolver;

import java.util.Collections;
import java.util.List;

public class IdentityIndexInfoResolver implements IndexInfoResolver<String> {
    public List<String> getIndexedValues(String rawValue) {
        return Collections.singletonList(rawValue);
    }

    public List<String> getIndexedValues(Long rawValue) {
        return Collections.singletonList(rawValue.toString());
    }
}
