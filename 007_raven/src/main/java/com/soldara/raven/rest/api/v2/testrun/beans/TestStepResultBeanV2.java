package com.soldara.raven.rest.api.v2.testrun.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.rest.TestStepCustomFieldBean;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A step result of the v2 API: the step's field values and attachments, and the
 * result's status, comment, defects, evidences and actual result.
 */
@XmlRootElement(name = "stepresult")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestStepResultBeanV2 {

    /**
     * With field access, every field below is bound whatever the getters say, so renaming a field
     * renames its property.
     */
    private int id;
    private int index;
    private Map<String, TestStepCustomFieldBean> fields;
    /**
     * Both this list and evidences hold AttachmentBean values. Attachments come with the step,
     * evidences with the result, so they must not be swapped when filling.
     */
    private List<AttachmentBean> attachments;
    private String status;
    private WikiFieldBean comment;
    private List<TestRunDefectBean> defects;
    private List<AttachmentBean> evidences;
    private WikiFieldBean actualResult;

    /**
     * Every value is set only here, since there are no setters or no-argument constructor. Maps
     * and lists are kept as passed, not copied.
     */
    public TestStepResultBeanV2(int id, int index, Map<String, TestStepCustomFieldBean> fields, List<AttachmentBean> attachments,
                                String status, WikiFieldBean comment, List<TestRunDefectBean> defects,
                                List<AttachmentBean> evidences, WikiFieldBean actualResult) {
        this.id = id;
        this.index = index;
        this.fields = fields;
        this.attachments = attachments;
        this.status = status;
        this.comment = comment;
        this.defects = defects;
        this.evidences = evidences;
        this.actualResult = actualResult;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public Map<String, TestStepCustomFieldBean> getFields() {
        return fields;
    }

    public List<AttachmentBean> getAttachments() {
        return attachments;
    }

    public String getStatus() {
        return status;
    }

    public WikiFieldBean getComment() {
        return comment;
    }

    public List<TestRunDefectBean> getDefects() {
        return defects;
    }

    public List<AttachmentBean> getEvidences() {
        return evidences;
    }

    public WikiFieldBean getActualResult() {
        return actualResult;
    }
}
