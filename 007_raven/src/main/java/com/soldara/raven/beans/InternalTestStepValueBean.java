/*
 * Holds one test step's value: its id, its position index, a map of field values, attachments, an
 * optional test call and a test version id. The constructors cover four cases: a plain step with
 * fields and attachments, the same with id and index, the same with a version as well, and a call
 * step that carries a TestCallBean in place of field values. Equality and hashing look only at
 * index, fields and the test call. Two steps with different ids, attachments or versions therefore
 * count as equal when those three match.
 */
package com.soldara.raven.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.modulartests.TestCallBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Properties in incoming JSON that have no matching field are ignored instead of failing
 * deserialization.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class InternalTestStepValueBean {
    @JsonProperty
    private Integer id;

    @JsonProperty
    private Integer index;

    @JsonProperty
    private Map<String,Object> fields;

    @JsonProperty
    private List<AttachmentBean> attachments;

    @JsonProperty
    private TestCallBean testCallBean;

    @JsonProperty
    private Integer testVersionId;


    /**
     * Lets JSON binding create the bean before it fills the annotated fields.
     */
    public InternalTestStepValueBean(){
        //default constructor
    }

    public InternalTestStepValueBean(Map<String,Object> fields, List<AttachmentBean> attachments) {
        // The map and list are stored as passed, not copied, so later changes by the caller show
        // through the getters.
        this.fields = fields;
        this.attachments = attachments;
    }

    public InternalTestStepValueBean(Map<String, Object> fields, List<AttachmentBean> attachments, Integer id, Integer index) {
        this.fields = fields;
        this.attachments = attachments;
        this.id = id;
        this.index = index;
    }

    public InternalTestStepValueBean(Map<String, Object> fields, List<AttachmentBean> attachments, Integer id, Integer index, Integer testVersionId) {
        this.fields = fields;
        this.attachments = attachments;
        this.id = id;
        this.index = index;
        this.testVersionId = testVersionId;
    }

    public InternalTestStepValueBean(Integer id, Integer index, TestCallBean testCallBean, Integer testVersionId) {
        this.id = id;
        this.index = index;
        this.testCallBean = testCallBean;
        // A call step starts with an empty, mutable fields map rather than null, so equals and
        // hashCode compare it as an empty map.
        this.fields = new HashMap<>();
        this.testVersionId = testVersionId;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public List<AttachmentBean> getAttachments() {
        return attachments;
    }
    public Integer getId() {
        return id;
    }

    public Integer getIndex() {
        return index;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public TestCallBean getTestCallBean() {
        return testCallBean;
    }

    public void setTestCallBean(TestCallBean testCallBean) {
        this.testCallBean = testCallBean;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }

    public void setTestVersionId(Integer testVersionId) {
        this.testVersionId = testVersionId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        InternalTestStepValueBean other = (InternalTestStepValueBean) obj;
        // Null-safe comparison of index. With index 3 on both sides the check passes, and with
        // null on only one side it fails.
        if (index == null) {
            if (other.index != null) {
                return false;
            }
        }
        else if(!Objects.equals(index, other.index)) {
            return false;
        }
        if (!Objects.equals(fields, other.fields)) {
            return false;
        }
        if (!Objects.equals(testCallBean, other.testCallBean)) {
            return false;
        }

        // id, attachments and testVersionId are not compared, so a step reloaded with a new id
        // still equals its earlier copy when index, fields and call match.
        return true;
    }

    /**
     * Built from the same index, fields and testCallBean that equals compares.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(this.index)
                .append(this.fields)
                .append(this.testCallBean)
                .toHashCode();
    }

}
