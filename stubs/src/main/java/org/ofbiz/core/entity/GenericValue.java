// Stand-in for the Jira host API (org.ofbiz).
package org.ofbiz.core.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericValue {
    private final String entityName;
    private final Map<String, Object> fields = new HashMap<>();

    public GenericValue(String entityName, Map<String, ?> fields) {
        this.entityName = entityName;
        this.fields.putAll(fields);
    }

    public Object get(String name) {
        return fields.get(name);
    }

    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = fields.get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    /**
     * Always throws here, unlike OfBiz, which returns the related values.
     */
    public List<GenericValue> getRelated(String relationName) throws GenericEntityException {
        throw new GenericEntityException("No relation " + relationName + " in the stand-in");
    }
}
