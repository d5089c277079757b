/*
 * Carries one test step through the v2 REST API as a JSON-mapped bean. It holds an id and an
 * index, custom field values keyed by string, and attachments. For a step that calls another test,
 * it also holds the called test's issue key and a string-to-string dataset. Jackson fills it
 * through the no-argument constructor and the annotated private fields, ignoring unknown JSON
 * properties, while code builds it through whichever constructor matches the data it has. Equality
 * and hashing cover every field except testCallStep.
 */
package com.soldara.raven.rest.api.v2.teststep.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.customfields.rest.TestStepCustomFieldBean;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class TestStepBeanV2 {

    @JsonProperty
    private Integer id;

    @JsonProperty
    private Integer index;

    @JsonProperty
    private Map<String, TestStepCustomFieldBean> fields;

    @JsonProperty
    private List<AttachmentBean> attachments;

    @JsonProperty
    private String callTestIssueKey;

    @JsonProperty
    private Map<String,String> callTestStepDataset;

    @JsonProperty
    private boolean testCallStep;

    public TestStepBeanV2(){}

    /**
     * Leaves callTestIssueKey and callTestStepDataset null.
     */
    public TestStepBeanV2(Integer id, Integer index, Map<String, TestStepCustomFieldBean> fields, List<AttachmentBean> attachments,  boolean testCallStep ){
        this.id = id;
        this.index = index;
        this.fields = fields;
        this.attachments = attachments;
        this.testCallStep = testCallStep;
    }

    public TestStepBeanV2(Integer id, Integer index, Map<String, TestStepCustomFieldBean> fields, List<AttachmentBean> attachments, String callTestIssueKey, Map<String, String> callTestStepDataset, boolean testCallStep){
        this.id = id;
        this.index = index;
        this.fields = fields;
        this.attachments = attachments;
        this.callTestIssueKey = callTestIssueKey;
        this.callTestStepDataset = callTestStepDataset;
        this.testCallStep = testCallStep;
    }

    /**
     * Sets only the call key, so fields, attachments and callTestStepDataset stay null.
     */
    public TestStepBeanV2(Integer id, Integer index, String callTestIssueKey, boolean testCallStep){
        this.id = id;
        this.index = index;
        this.callTestIssueKey = callTestIssueKey;
        this.testCallStep = testCallStep;
    }

    /**
     * Leaves every map, the list and the call key null, so callers must not assume getFields or
     * getAttachments return a collection.
     */
    public TestStepBeanV2(Integer id, Integer index, boolean testCallStep){
        this.id = id;
        this.index = index;
        this.testCallStep = testCallStep;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Map<String, TestStepCustomFieldBean> getFields() {
        return fields;
    }

    public void setFields(Map<String, TestStepCustomFieldBean> fields) {
        this.fields = fields;
    }

    public List<AttachmentBean> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentBean> attachments) {
        this.attachments = attachments;
    }

    public String getCallTestIssueKey() {
        return callTestIssueKey;
    }

    public void setCallTestIssueKey(String callTestIssueKey) {
        this.callTestIssueKey = callTestIssueKey;
    }

    public Map<String,String> getCallTestStepDataset(){
        return callTestStepDataset;
    }

    public void setCallTestStepDataset(Map<String,String> callTestStepDataset){
        this.callTestStepDataset = callTestStepDataset;
    }

    public boolean isTestCallStep() {
        return testCallStep;
    }

    /**
     * Compares the six properties through their getters with null-safe EqualsBuilder appends, so a
     * null on both sides counts as equal. The maps and the list are compared with their own
     * equals.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof TestStepBeanV2)) {
            return false;
        }

        TestStepBeanV2 v = (TestStepBeanV2) other;
        return new EqualsBuilder()
                .append(this.getId(), v.getId())
                .append(this.getIndex(), v.getIndex())
                .append(this.getFields(), v.getFields())
                .append(this.getAttachments(), v.getAttachments())
                .append(this.getCallTestIssueKey(), v.getCallTestIssueKey())
                .append(this.getCallTestStepDataset(), v.getCallTestStepDataset())
                .isEquals();
    }

    /**
     * Hashes the same six properties that equals compares, which keeps equal beans on equal hash
     * codes. Adding testCallStep to one of the two methods without the other would break that
     * rule.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(getId())
                .append(getIndex())
                .append(getFields())
                .append(getAttachments())
                .append(getCallTestIssueKey())
                .append(getCallTestStepDataset())
                .build();
    }

}
