/*
 * Holds the body of a test step update request. It contains field values keyed by name,
 * attachments wrapped in a CollectionBean of evidence beans with Integer as its second type, and
 * the key of a called test. Jackson fills it through the no-argument constructor and setters,
 * ignoring unknown properties.
 */
package com.soldara.raven.rest.api.v2.teststep.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.rest.api.beans.CollectionBean;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * TestStep representation bean to be used by API
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class UpdateTestStepBean {

    /**
     * Stays an empty map rather than null when the JSON omits fields, though the two-argument
     * constructor and the setter can replace it with null.
     */
    @JsonProperty
    private Map<String, Object> fields = new HashMap<>();

    @JsonProperty
    private CollectionBean<EvidenceBean, Integer> attachments;

    @JsonProperty
    private String callTestIssueKey;

    public UpdateTestStepBean() {
    }

    /**
     * Leaves callTestIssueKey null.
     */
    public UpdateTestStepBean(Map<String, Object> fields, CollectionBean<EvidenceBean, Integer> attachments) {
        this.fields = fields;
        this.attachments = attachments;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    public CollectionBean<EvidenceBean, Integer> getAttachments() {
        return attachments;
    }

    public void setAttachments(CollectionBean<EvidenceBean, Integer> attachments) {
        this.attachments = attachments;
    }

    public String getCallTestIssueKey(){
        return callTestIssueKey;
    }

    public void setCallTestIssueKey(String  callTestIssueKey){
        this.callTestIssueKey = callTestIssueKey;
    }
}
