/*
 * Serialises one manual step result for REST as its id, step index, status name, defects, step
 * attachments and evidences. Step, data, expected result and comment are held as WikiFieldBean
 * values, each pairing raw wiki text with its rendered form. The full constructor copies the three
 * lists it receives, so later changes to the caller's lists do not show here. The setters store
 * lists as given. The no-arg constructor leaves every field null for unmarshalling.
 */
package com.soldara.raven.rest.api.testrun.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.WikiFieldBean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "stepresult")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestStepResultWikiBean {

    /**
     * The step result's own id, sent as an XML attribute.
     */
    @XmlAttribute
    private Integer id;
    /**
     * Position of the step within the test, sent as an attribute.
     */
    @XmlAttribute
    private Integer index;
    @XmlElement(name = "step")
    private WikiFieldBean step;
    @XmlElement(name = "data")
    private WikiFieldBean data;
    @XmlElement(name = "result")
    private WikiFieldBean result;

    /**
     * Attachments of the step definition, as opposed to evidences attached to this result.
     */
    @XmlElement(name = "attachments")
    private List<AttachmentBean> attachments;

    /**
     * Status name, not id; empty when the status id is unknown.
     */
    @XmlElement(name = "status")
    private String status;
    @XmlElement(name = "comment")
    private WikiFieldBean comment;
    @XmlElement(name = "defects")
    private List<TestRunDefectBean> defects;
    /**
     * Evidence files attached to this particular step result.
     */
    @XmlElement(name = "evidences")
    private List<AttachmentBean> evidences;

    public TestStepResultWikiBean() {
    }

    public TestStepResultWikiBean(final Integer id, final Integer index,
                                  final WikiFieldBean step,
                                  final WikiFieldBean data,
                                  final WikiFieldBean result, String status,
                                  final WikiFieldBean comment,
                                  final List<TestRunDefectBean> defects, final List<AttachmentBean> attachments,
                                  final List<AttachmentBean> evidences) {
        super();
        this.id = id;
        this.index = index;
        this.step = step;
        this.data = data;
        this.result = result;
        this.status = status;
        this.comment = comment;
        // All three lists must be non-null, since the ArrayList copy constructor throws on null.
        this.defects = new ArrayList<TestRunDefectBean>(defects);
        this.evidences = new ArrayList<AttachmentBean>(evidences);
        this.attachments = new ArrayList<AttachmentBean>(attachments);
    }


    public Integer getId() {
        return id;
    }

    public Integer getIndex() {
        return index;
    }

    public WikiFieldBean getStep() {
        return step;
    }

    public WikiFieldBean getData() {
        return data;
    }

    public WikiFieldBean getResult() {
        return result;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setStep(WikiFieldBean step) {
        this.step = step;
    }

    public void setData(WikiFieldBean data) {
        this.data = data;
    }

    public void setResult(WikiFieldBean result) {
        this.result = result;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public WikiFieldBean getComment() {
        return comment;
    }

    public void setComment(WikiFieldBean comment) {
        this.comment = comment;
    }

    public List<TestRunDefectBean> getDefects() {
        return defects;
    }

    /**
     * Unlike the constructor, the setters keep the given list itself without copying.
     */
    public void setDefects(List<TestRunDefectBean> defects) {
        this.defects = defects;
    }

    public List<AttachmentBean> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentBean> attachments) {
        this.attachments = attachments;
    }

    public List<AttachmentBean> getEvidences() {
        return evidences;
    }

    public void setEvidences(List<AttachmentBean> evidences) {
        this.evidences = evidences;
    }
}
