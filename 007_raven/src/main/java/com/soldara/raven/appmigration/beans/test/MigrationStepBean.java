package com.soldara.raven.appmigration.beans.test;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.appmigration.beans.testrun.MigrationAttachmentBean;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A migrated test step: action, data, result, custom field values and attachments, or only the called test for a call step.
 */
@DoNotObfuscate
public class MigrationStepBean {

    @JsonProperty
    private final int id;

    @JsonProperty
    private final String action;

    @JsonProperty
    private final String data;

    @JsonProperty
    private final String result;

    /**
     * Each element is a subclass of the abstract MigrationCustomFieldValueBean and carries its own
     * value field.
     */
    @JsonProperty
    private final List<MigrationCustomFieldValueBean> customFields;

    @JsonProperty
    private final List<MigrationAttachmentBean> attachments;

    /**
     * Nothing here makes a call step leave action, data and result empty, or makes a plain step
     * leave this null.
     */
    @JsonProperty
    private final String calledTestIssueId;

    public MigrationStepBean(int id, String action, String data, String result, List<MigrationCustomFieldValueBean> customFields, List<MigrationAttachmentBean> attachments, String calledTestIssueId) {
        this.id = id;
        this.action = action;
        this.data = data;
        this.result = result;
        this.customFields = customFields;
        this.attachments = attachments;
        this.calledTestIssueId = calledTestIssueId;
    }

    public int getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public String getData() {
        return data;
    }

    public String getResult() {
        return result;
    }

    public List<MigrationCustomFieldValueBean> getCustomFields() {
        return customFields;
    }

    public List<MigrationAttachmentBean> getAttachments() {
        return attachments;
    }

    public String getCalledTestIssueId() {
        return calledTestIssueId;
    }
}
