package com.soldara.raven.beans.customfields;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

import com.soldara.raven.beans.WikiFieldBean;
import org.apache.commons.lang3.StringUtils;

public class NativeCustomFieldValueBean extends CustomFieldValueBean {
    private WikiFieldBean wikiField;

    public WikiFieldBean getWikiField() {
        return wikiField;
    }

    public void setWikiField(WikiFieldBean wikiField) {
        this.wikiField = wikiField;
    }

    @JsonCreator
    public NativeCustomFieldValueBean(@JsonProperty("entityId") int entityId, @JsonProperty("customField") CustomFieldBean customField, @JsonProperty("wikiField") WikiFieldBean wikiField) {
        super(entityId, customField);
        this.wikiField = wikiField;
    }

    /**
     * The value is the wiki field itself, carrying both raw and rendered text.
     */
    @Override
    public WikiFieldBean getValue() {
        return wikiField;
    }

    /**
     * A missing wiki field and raw text that is only whitespace both count as empty.
     */
    @Override
    public boolean fieldValueIsEmpty() {
        return wikiField == null || StringUtils.isBlank(wikiField.getRaw());
    }

    /**
     * Copies the wiki text into a new WikiFieldBean; the custom field definition is shared, not
     * copied.
     */
    @Override
    public NativeCustomFieldValueBean deepClone() {
        WikiFieldBean copy = wikiField == null ? null : new WikiFieldBean(wikiField.getRaw(), wikiField.getRendered());
        return new NativeCustomFieldValueBean(getEntityId(), getCustomField(), copy);
    }
}
