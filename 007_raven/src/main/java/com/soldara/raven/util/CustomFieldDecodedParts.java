/*
 * Immutable holder that groups a custom field id, its CustomFieldType2 and a numeric project id;
 * the constructor sets each value once and the getters only read it.
 */
package com.soldara.raven.util;

import com.soldara.raven.model.customfields.CustomFieldType2;

public class CustomFieldDecodedParts {

    private final String id;
    private final CustomFieldType2 fieldType;
    private final long projectId;

    public CustomFieldDecodedParts(String id, CustomFieldType2 fieldType, long projectId) {
        this.id = id;
        this.fieldType = fieldType;
        this.projectId = projectId;
    }

    public String getId(){
        return id;
    }

    public CustomFieldType2 getFieldType(){
        return fieldType;
    }

    public long getProjectId(){
        return projectId;
    }
}
