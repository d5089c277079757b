/*
 * Describes one custom field definition as a mutable bean that Jackson reads and writes through
 * annotated fields from both the com.fasterxml and the org.codehaus packages. It is filled by the
 * fourteen-argument constructor, or by the no-argument constructor followed by setters. Each of
 * the fourteen fields has a matching getter and setter.
 */
package com.soldara.raven.cmj.beans.projectsettings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.CustomFieldType2;

import java.util.List;

@DoNotObfuscate
public class RavenCustomFieldCMJBean {

	@JsonProperty
	@org.codehaus.jackson.annotate.JsonProperty
	private String id;
	@JsonProperty
	@org.codehaus.jackson.annotate.JsonProperty
	private String name;
	@JsonProperty
	@org.codehaus.jackson.annotate.JsonProperty
	private String description;
	/**
	 * A long here, unlike the int rank of the link beans, so moving a value from this bean to a
	 * link bean needs an explicit narrowing cast.
	 */
	@JsonProperty
	@org.codehaus.jackson.annotate.JsonProperty
	private long rank;
	@JsonProperty
	@org.codehaus.jackson.annotate.JsonProperty
	private long projectId;
	@JsonProperty
	@org.codehaus.jackson.annotate.JsonProperty
	private CustomFieldType2 type;
	@JsonProperty
	@org.codehaus.jackson.annotate.JsonProperty
	private String typeTranslated;
	@JsonProperty
	@org.codehaus.jackson.annotate.JsonProperty
	private boolean required;
	/**
	 * A boxed Boolean, unlike the primitive required and deleted flags, so it stays null when
	 * never set or absent from the JSON. Unboxing getEnabled() in that state throws
	 * NullPointerException.
	 */
	@JsonProperty
	@org.codehaus.jackson.annotate.JsonProperty
	private Boolean enabled;
	@JsonProperty
	@org.codehaus.jackson.annotate.JsonProperty
	private FieldEntity entity;
	@JsonProperty
	@org.codehaus.jackson.annotate.JsonProperty
	private boolean deleted;
	/**
	 * Both string lists are stored by reference from the constructor and the setters, so later
	 * changes by the caller show through the getters.
	 */
	@JsonProperty
	@org.codehaus.jackson.annotate.JsonProperty
	private List<String> fieldTestTypes;
	@JsonProperty
	@org.codehaus.jackson.annotate.JsonProperty
	private String untranslatedName;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<String> fieldOptionBeans;

	/**
	 * Used by Jackson. rank and projectId start at 0, required and deleted start false, and
	 * enabled and every other reference field start null.
	 */
	public RavenCustomFieldCMJBean() {

	}

	/**
	 * The parameter order differs from the field order: entity comes before enabled here. That
	 * swap would not compile, since the types differ. However, id, name and description are three
	 * adjacent Strings, and swapping them still compiles, so a mix-up only shows in the data.
	 */
	public RavenCustomFieldCMJBean(final String id, final String name, final String description, final long rank,
			final long projectId, final CustomFieldType2 type, final String typeTranslated,
			final boolean required, final FieldEntity entity, final Boolean enabled,
			final boolean deleted, final List<String> fieldTestTypes, final String untranslatedName,
            final List<String> fieldOptionBeans) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.rank = rank;
		this.projectId = projectId;
		this.type = type;
		this.typeTranslated = typeTranslated;
		this.required = required;
		this.entity = entity;
		this.enabled = enabled;
		this.deleted = deleted;
		this.fieldTestTypes = fieldTestTypes;
		this.untranslatedName = untranslatedName;
        this.fieldOptionBeans = fieldOptionBeans;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getRank() {
		return rank;
	}

	public void setRank(long rank) {
		this.rank = rank;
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
	public String getTypeTranslated() {
		return typeTranslated;
	}

	public void setTypeTranslated(String typeTranslated) {
		this.typeTranslated = typeTranslated;
	}

	/**
	 * Returns the primitive, so a field never marked required reads false rather than unknown.
	 * getDeleted() behaves the same way.
	 */
	public boolean getRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public FieldEntity getEntity() {
		return entity;
	}

	public void setEntity(FieldEntity entity) {
		this.entity = entity;
	}

		public boolean getDeleted() {
			return deleted;
		}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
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

    public List<String> getFieldOptionBeans() {
        return fieldOptionBeans;
    }

    public void setFieldOptionBeans(List<String> fieldOptionBeans) {
        this.fieldOptionBeans = fieldOptionBeans;
    }
}
