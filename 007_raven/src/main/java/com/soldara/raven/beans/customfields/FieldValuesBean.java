package com.soldara.raven.beans.customfields;

import com.soldara.raven.beans.TestStepAttachmentBean;
import com.soldara.raven.beans.modulartests.TestCallBean;
import java.util.ArrayList;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import java.util.List;

/**
 * Unknown JSON properties are ignored, so a request with extra keys still deserializes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldValuesBean {
    private int entityId;
    private long rank;
    private long parentEntityId;
    private List<CustomFieldValueBean> fields;
    private List<TestStepAttachmentBean> attachments;
    private TestCallBean testCallBean;
    private Integer testVersionId;

    /**
     * Jackson builds the bean through this constructor. testCallBean has no JSON property here, so
     * a deserialized bean has no test call and isCallToTest() returns false.
     */
    @JsonCreator
    public FieldValuesBean(@JsonProperty("entityId") int entityId, @JsonProperty("rank") long rank, @JsonProperty("parentEntityId") long parentEntityId,
            @JsonProperty("fields") List<CustomFieldValueBean> fields, @JsonProperty("attachments") List<TestStepAttachmentBean> attachments,
            @JsonProperty("testVersionId") Integer testVersionId) {
        this.entityId = entityId;
        this.rank = rank;
        this.parentEntityId = parentEntityId;
        this.fields = fields;
        this.attachments = attachments;
        this.testVersionId = testVersionId;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public long getRank() {
        return rank;
    }

    public long getParentEntityId() {
        return parentEntityId;
    }

    public List<CustomFieldValueBean> getFields() {
        return fields;
    }

    public void setFields(List<CustomFieldValueBean> fields) {
        this.fields = fields;
    }

    public List<TestStepAttachmentBean> getAttachments() {
        return attachments;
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

    /**
     * Leaves testVersionId null.
     */
    public FieldValuesBean(int entityId, long rank, long parentEntityId, List<CustomFieldValueBean> fields,
                           List<TestStepAttachmentBean> attachments) {
        this(entityId, rank, parentEntityId, fields, attachments, null);
    }

    /**
     * A test call carries no fields or attachments of its own, so both lists start empty and
     * mutable.
     */
    public FieldValuesBean(int entityId, long rank, long parentEntityId, TestCallBean testCallBean, Integer testVersionId) {
        this(entityId, rank, parentEntityId, new ArrayList<>(), new ArrayList<>(), testVersionId);
        this.testCallBean = testCallBean;
    }

    /**
     * Shallow copy: the fields and attachments lists and the test call are shared with other, so
     * adding to a list through one bean shows in both.
     */
    public FieldValuesBean(FieldValuesBean other) {
        this(other.entityId, other.rank, other.parentEntityId, other.fields, other.attachments, other.testVersionId);
        this.testCallBean = other.testCallBean;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    /**
     * Hidden from Jackson so it does not see two rank setters. The Integer is unboxed, so a null
     * rank throws NullPointerException.
     */
    @JsonIgnore
    public void setRank(Integer rank) {
        this.rank = rank;
    }

    /**
     * A step is a call to another test exactly when a TestCallBean is attached.
     */
    public boolean isCallToTest() {
        return testCallBean != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unset lists default to new empty lists, unlike the JSON constructor, which keeps whatever
     * was sent, null included.
     */
    public static class Builder {
        // A bean built without an id stands for a new step (the step managers create a step for id -1).
        private int entityId = -1;
        private long rank;
        private long parentEntityId;
        private List<CustomFieldValueBean> fields = new ArrayList<>();
        private List<TestStepAttachmentBean> attachments = new ArrayList<>();
        private TestCallBean testCallBean;
        private Integer testVersionId;

        public Builder withEntityId(int entityId) {
            this.entityId = entityId;
            return this;
        }

        public Builder withRank(long rank) {
            this.rank = rank;
            return this;
        }

        public Builder withParentEntityId(long parentEntityId) {
            this.parentEntityId = parentEntityId;
            return this;
        }

        public Builder withFields(List<CustomFieldValueBean> fields) {
            this.fields = fields;
            return this;
        }

        public Builder withAttachments(List<TestStepAttachmentBean> attachments) {
            this.attachments = attachments;
            return this;
        }

        public Builder withTestCallBean(TestCallBean testCallBean) {
            this.testCallBean = testCallBean;
            return this;
        }

        public Builder withTestVersion(Integer testVersionId) {
            this.testVersionId = testVersionId;
            return this;
        }

        /**
         * The test call is set after construction because no constructor takes both the field
         * lists and a test call.
         */
        public FieldValuesBean build() {
            FieldValuesBean bean = new FieldValuesBean(entityId, rank, parentEntityId, fields, attachments, testVersionId);
            bean.setTestCallBean(testCallBean);
            return bean;
        }
    }
}
