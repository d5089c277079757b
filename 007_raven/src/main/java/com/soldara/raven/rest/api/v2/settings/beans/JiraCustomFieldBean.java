/*
 * A JAXB transport bean that describes one Jira custom field: its id, its translated and
 * untranslated name and description, and an internal name chosen by the caller. The public
 * constructor copies these values from a CustomField once; the setters can overwrite them later,
 * and the XmlElement fields are what gets marshalled.
 */
package com.soldara.raven.rest.api.v2.settings.beans;

import com.atlassian.jira.issue.fields.CustomField;
import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;

@DoNotObfuscate
public class JiraCustomFieldBean {

    @XmlElement
    private String id;

    @XmlElement
    private String internalName;

    @XmlElement
    private String fieldName;

    /**
     * Filled from getUntranslatedName, while fieldName comes from getFieldName, so both forms of
     * the name are sent side by side.
     */
    @XmlElement
    private String untranslatedFieldName;

    @XmlElement
    private String description;

    @XmlElement
    private String untranslatedDescription;

    /**
     * A no-argument constructor lets JAXB build instances reflectively; it is private, so
     * application code has to go through the CustomField constructor.
     */
    private JiraCustomFieldBean() {
    }

    /**
     * internalName is taken from the caller and not from the field. The other five values are read
     * from customField at this point, so later changes to the field do not show up in the bean,
     * and a null customField fails at the first getter call.
     */
    public JiraCustomFieldBean(final String internalName, final CustomField customField) {
        this.internalName = internalName;
        this.id = customField.getId();
        this.description = customField.getDescription();
        this.untranslatedDescription = customField.getUntranslatedDescription();
        this.fieldName = customField.getFieldName();
        this.untranslatedFieldName = customField.getUntranslatedName();
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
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

    public String getUntranslatedDescription() {
        return untranslatedDescription;
    }

    public void setUntranslatedDescription(String untranslatedDescription) {
        this.untranslatedDescription = untranslatedDescription;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getUntranslatedFieldName() {
        return untranslatedFieldName;
    }

    public void setUntranslatedFieldName(String untranslatedFieldName) {
        this.untranslatedFieldName = untranslatedFieldName;
    }
}
