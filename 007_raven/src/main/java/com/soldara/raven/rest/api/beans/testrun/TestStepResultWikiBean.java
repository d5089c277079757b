/*
 * Carries one test step's result as XML under a stepresult root element, for the REST requests on
 * test runs. JAXB reads and writes the fields directly because of FIELD access, so the getters and
 * setters play no part in the XML shape. The bean holds the step's id and index, wiki-formatted
 * step, data, result, comment and actual result, and a status string. It also holds lists of
 * defects, attachments and evidences. The full constructor copies the three lists, while the
 * setters keep whatever list they are given.
 */
package com.soldara.raven.rest.api.beans.testrun;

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

/**
 * Test Step Results Result Bean, to be used on the REST requests.
 *
 */
@XmlRootElement(name = "stepresult")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestStepResultWikiBean {

    /**
     * id and index become attributes of the stepresult element, and every other field becomes a
     * child element; being boxed Integers, they are left out of the XML when null instead of
     * showing as 0.
     */
    @XmlAttribute
    private Integer id;

    @XmlAttribute
    private Integer index;

    @XmlElement(name = "step")
    private WikiFieldBean step;

    @XmlElement(name = "data")
    private WikiFieldBean data;

    @XmlElement(name = "result")
    private WikiFieldBean result;

    @XmlElement(name="attachments")
    private List<AttachmentBean> attachments;

    @XmlElement(name = "status")
    private String status;

    @XmlElement(name = "comment")
    private WikiFieldBean comment;

    @XmlElement(name = "defects")
    private List<TestRunDefectBean> defects;

    @XmlElement(name="evidences")
    private List<AttachmentBean> evidences;

    @XmlElement(name="actualResult")
    private WikiFieldBean actualResult;


    /**
     * JAXB builds the object through this no-argument constructor when unmarshalling, which leaves
     * every field null until the XML fills it.
     */
    public TestStepResultWikiBean() {

    }

    /**
     * The defects, attachments and evidences lists are copied into new ArrayLists, so later
     * changes to the caller's lists do not reach this bean. Copying a null list throws
     * NullPointerException, so callers with nothing to report must pass empty lists.
     */
    public TestStepResultWikiBean(Integer id, Integer index, WikiFieldBean step, WikiFieldBean data,
                                  WikiFieldBean result, String status, WikiFieldBean comment, List<TestRunDefectBean> defectList, List<AttachmentBean> attachmentList, List<AttachmentBean> evidenceList, WikiFieldBean actualResult) {
        this.id = id;
        this.index = index;
        this.step = step;
        this.data = data;
        this.result = result;
        this.status = status;
        this.comment = comment;
        this.defects = new ArrayList<>(defectList);
        this.evidences = new ArrayList<>(evidenceList);
        this.attachments = new ArrayList<>(attachmentList);
        this.actualResult = actualResult;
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

    /**
     * The list getters return the stored list itself, so adding to or removing from the returned
     * list changes this bean.
     */
    public List<TestRunDefectBean> getDefects() {
        return defects;
    }

    /**
     * Unlike the constructor, this setter and the ones for attachments and evidences store the
     * caller's list as is, so that list and this bean share later changes.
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

    public WikiFieldBean getActualResult() {
        return actualResult;
    }

    public void setActualResult(WikiFieldBean actualResult) {
        this.actualResult = actualResult;
    }
}
