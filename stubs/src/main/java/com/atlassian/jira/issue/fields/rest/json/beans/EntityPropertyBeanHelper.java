// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest.json.beans).
package com.atlassian.jira.issue.fields.rest.json.beans;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for entity properties.
 */
public final class EntityPropertyBeanHelper {

    private EntityPropertyBeanHelper() {
    }

    public static Map<String, String> propertiesAsMap(List<EntityPropertyBean> properties) {
        Map<String, String> result = new LinkedHashMap<>();
        if (properties != null) {
            for (EntityPropertyBean property : properties) {
                result.put(property.getKey(), property.getValue());
            }
        }
        return result;
    }
}
