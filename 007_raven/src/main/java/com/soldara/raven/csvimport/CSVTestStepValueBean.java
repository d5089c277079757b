/*
 * Holds one CSV test step's custom-field values, splitting the "Step Attachments" column out as a
 * raw path string and tracking, per field, whether its value has been mapped yet.
 * updateReplacedCustomFields must run before isCustomFieldAlreadyMapped or
 * updateCustomFieldMappingStatusToTrue, since it creates the status map those methods read and
 * write.
 */
package com.soldara.raven.csvimport;

import com.google.common.collect.Lists;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.AttachmentBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@DoNotObfuscate
public class CSVTestStepValueBean {

    private Map<String, Object> customFieldsValue;
    private Map<String, Boolean> replacedCustomFields;
    private String attachmentPaths;
    private List<AttachmentBean> attachments;

    public CSVTestStepValueBean() {
        //default constructor
    }

    /**
     * The attachment column is removed from the caller's own map, which is then kept as the field
     * store, so the caller sees the removal too; a missing or blank value becomes an empty string.
     */
    public CSVTestStepValueBean(Map<String, Object> customFieldValues) {
        attachmentPaths = Optional.ofNullable(customFieldValues.get("Step Attachments"))
                .map(Object::toString)
                .filter(StringUtils::isNotBlank)
                .orElse("");
        customFieldValues.remove("Step Attachments");
        this.customFieldsValue = customFieldValues;
        this.attachments = Lists.newArrayList();
    }

    public Map<String, Object> getCustomFieldsValue() {
        return customFieldsValue;
    }

    public Map<String, Boolean> getReplacedCustomFields() {
        return replacedCustomFields;
    }

    /**
     * An empty string left by the constructor comes back as an empty Optional, the same as null.
     */
    public Optional<String> getAttachmentPaths() {
        return Optional.ofNullable(attachmentPaths).filter(StringUtils::isNotBlank);
    }

    public List<AttachmentBean> getAttachments() {
        return Collections.unmodifiableList(Lists.newArrayList(attachments));
    }

    public void updateReplacedCustomFields() {
        Map<String, Boolean> replacedStatuses = new HashMap<>(customFieldsValue.size());
        for (Map.Entry<String, Object> customField : customFieldsValue.entrySet()) {
            replacedStatuses.put(customField.getKey(), Boolean.FALSE);
        }
        replacedCustomFields = replacedStatuses;
    }

    public boolean isCustomFieldAlreadyMapped(String customFieldName) {
        // Unboxes the stored flag, so the name must be one of the keys present when
        // updateReplacedCustomFields ran.
        return replacedCustomFields.get(customFieldName);
    }

    public void updateCustomFieldValue(String customFieldName, Object currentValue, String updatedValue) {
        // Map.replace with an expected value: the entry changes only if it still equals
        // currentValue, so a stale currentValue leaves the field untouched.
        customFieldsValue.replace(customFieldName, currentValue, updatedValue);
    }

    public void updateCustomFieldMappingStatusToTrue(String customFieldName) {
        replacedCustomFields.put(customFieldName, Boolean.TRUE);
    }

    public void addAttachment (AttachmentBean attachment) {
        if (attachment != null) {
            attachments.add(attachment);
        }
    }

}
