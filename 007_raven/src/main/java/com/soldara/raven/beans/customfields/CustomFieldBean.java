package com.soldara.raven.beans.customfields;

import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.FieldEntity;
import java.util.List;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped when reading, so extra keys do not fail binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomFieldBean {
    private String id;
    private String name;
    private String description;
    private String fieldKey;
    /**
     * Primitive, so an unset project id reads as 0, not null.
     */
    private long projectId;
    private CustomFieldType2 type;
    private String typeName;
    private long rank;
    private boolean enabled;
    private FieldEntity entity;
    private boolean required;
    private List<String> fieldTestTypes;
    private String untranslatedName;
    private boolean deleted;

    /**
     * Lets Jackson create an empty bean and fill it through the setters.
     */
    public CustomFieldBean() {
    }

    /**
     * deleted is not a parameter and starts false.
     */
    public CustomFieldBean(String id, String name, String description, String fieldKey, long projectId, CustomFieldType2 type, String typeName, long rank, boolean enabled, FieldEntity entity, boolean required, List<String> fieldTestTypes, String untranslatedName) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.fieldKey = fieldKey;
        this.projectId = projectId;
        this.type = type;
        this.typeName = typeName;
        this.rank = rank;
        this.enabled = enabled;
        this.entity = entity;
        this.required = required;
        this.fieldTestTypes = fieldTestTypes;
        this.untranslatedName = untranslatedName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public CustomFieldType2 getType() {
        return type;
    }

    public void setType(CustomFieldType2 type) {
        this.type = type;
    }

    public long getRank() {
        return rank;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    /**
     * Boolean getters use the get prefix; bean mappers still name the properties enabled, deleted
     * and required.
     */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public FieldEntity getEntity() {
        return entity;
    }

    public void setEntity(FieldEntity entity) {
        this.entity = entity;
    }

    public boolean getRequired() {
        return required;
    }

    public List<String> getFieldTestTypes() {
        return fieldTestTypes;
    }

    public void setFieldTestTypes(List<String> fieldTestTypes) {
        this.fieldTestTypes = fieldTestTypes;
    }

    public String getUntranslatedName() {
        return untranslatedName;
    }

    public void setUntranslatedName(String untranslatedName) {
        this.untranslatedName = untranslatedName;
    }

    /** The id of a custom field; none for a native field (its id is its name, type and project). */
    public Integer getIdNumeric() {
        // A null, empty, signed or non-digit id gives null, and "007" gives 7. An all-digit id
        // past the int range, e.g. "3000000000", makes valueOf throw NumberFormatException.
        return NumberUtils.isDigits(id) ? Integer.valueOf(id) : null;
    }
}
