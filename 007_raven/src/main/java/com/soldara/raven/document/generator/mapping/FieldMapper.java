package com.soldara.raven.document.generator.mapping;

import java.util.Map;

/**
 * Implemented by each mapper kind chosen in FieldMapperFactory.
 */
public interface FieldMapper {

    /**
     * Get the field name and value mapped to it.
     *
     * @return Map where the key is the field name and the value the field value
     */
    public Map<String, Object> getMapping();
}
