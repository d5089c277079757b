/*
 * Holds one test-run step for JSON output: its text fields (order, action, data, result, comment,
 * status, actual result), the issue and step identifiers, and lists of field order, custom fields,
 * attachments, evidences and defects. Jackson writes each @JsonProperty field, and instances are
 * filled once through the constructor and then only read through getters. Custom-field values come
 * as MigrationTestRunStepCFBean subclasses, which carry either one string or a list of strings.
 */
package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunStepBean {
	@JsonProperty
    private final int id;
    
    @JsonProperty
    private final String order;
    
    @JsonProperty
    private final String action;
    
    @JsonProperty
    private final String data;
    
    @JsonProperty
    private final String result;
    
    @JsonProperty
    private final List<String> fieldOrder;
    
    @JsonProperty
    private final List<MigrationTestRunStepCFBean> customFields;
    
    @JsonProperty
    private final List<MigrationAttachmentBean> attachments;
    
    @JsonProperty
    private final String comment;
    
    @JsonProperty
    private final List<MigrationTestRunStepEvidenceBean> evidences;
    
    @JsonProperty
    private final List<String> defects;
    
    @JsonProperty
    private final String status;
    
    @JsonProperty
    private final String actualResult;
    
    @JsonProperty
    private final String testCallIssueId;

	@JsonProperty
	private final String uniqueStepId;

    /**
     * All fifteen values are taken by position, with several Strings in a row (order, action,
     * data, result), so callers must keep the argument order; swapping two Strings still compiles
     * but puts the values under the wrong JSON keys.
     */
    public MigrationTestRunStepBean(int id, String order, String action, String data, String result, List<String> fieldOrder, List<MigrationTestRunStepCFBean> customFields, List<MigrationAttachmentBean> attachments, String comment, List<MigrationTestRunStepEvidenceBean> evidences, List<String> defects, String status, String actualResult, String testCallIssueId, String uniqueStepId) {
        this.id = id;
        this.order = order;
        this.action = action;
        this.data = data;
        this.result = result;
        // Each list is wrapped, not copied, so the getters return read-only views, yet changes
        // made through the caller's original list still show through. A null list makes
        // Collections.unmodifiableList throw NullPointerException, so an empty list has to be
        // passed instead.
        this.fieldOrder = Collections.unmodifiableList(fieldOrder);
        this.customFields = Collections.unmodifiableList(customFields);
        this.attachments = Collections.unmodifiableList(attachments);
        this.comment = comment;
        this.evidences = Collections.unmodifiableList(evidences);
        this.defects = Collections.unmodifiableList(defects);
        this.status = status;
        this.actualResult = actualResult;
        this.testCallIssueId = testCallIssueId;
		this.uniqueStepId = uniqueStepId;
    }

    
    public int getId() {
        return this.id;
    }

    
    public String getOrder() {
        return this.order;
    }

    
    public String getAction() {
        return this.action;
    }

    
    public String getData() {
        return this.data;
    }

    
    public String getResult() {
        return this.result;
    }

    
    public List<String> getFieldOrder() {
        return this.fieldOrder;
    }

    
    public List<MigrationTestRunStepCFBean> getCustomFields() {
        return this.customFields;
    }

    
    public List<MigrationAttachmentBean> getAttachments() {
        return this.attachments;
    }

    
    public String getComment() {
        return this.comment;
    }

    
    public List<MigrationTestRunStepEvidenceBean> getEvidences() {
        return this.evidences;
    }

    
    public List<String> getDefects() {
        return this.defects;
    }

    
    public String getStatus() {
        return this.status;
    }

    
    public String getActualResult() {
        return this.actualResult;
    }

    
    public String getTestCallIssueId() {
        return this.testCallIssueId;
    }

	public String getUniqueStepId() {
		return this.uniqueStepId;
	}
}
