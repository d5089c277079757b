// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.util;

import java.util.Collection;
import java.util.Map;

public final class StructureUtil {

    private StructureUtil() {
    }

    /** The single value of a parameter: the first element when it is a collection or an array. */
    public static Object getSingleParameter(Map<String, Object> parameters, String name) {
        Object value = parameters == null ? null : parameters.get(name);
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            return values.isEmpty() ? null : values.iterator().next();
        }
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            return values.length == 0 ? null : values[0];
        }
        return value;
    }

    /** Whether the single value of a parameter is true (a Boolean, or text such as "true" or "on"). */
    public static boolean getSingleParameterBoolean(Map<String, Object> parameters, String name) {
        Object value = getSingleParameter(parameters, name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "on".equalsIgnoreCase(value.toString()));
    }
}
