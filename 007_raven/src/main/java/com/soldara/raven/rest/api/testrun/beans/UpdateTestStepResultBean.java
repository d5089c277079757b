/*
 * Carries the update for one step result inside a run update: an id attribute identifying the step
 * result, plus a status name, a comment, and defects and evidences. Defects and evidences use the
 * same CollectionBean shapes as the run-level update. The no-arg constructor leaves all fields
 * null for unmarshalling. The full constructor and the setters store values by reference.
 */
package com.soldara.raven.rest.api.testrun.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.rest.api.beans.CollectionBean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@DoNotObfuscate
public class UpdateTestStepResultBean {

    /**
     * The only attribute; the other fields are bound as child elements.
     */
    @XmlAttribute
    private Integer id;

    @XmlElement(name = "status")
    private String status;

    @XmlElement(name = "comment")
    private String comment;

    /**
     * Defects use String for both CollectionBean type arguments, matching the run-level defects.
     */
    @XmlElement(name = "defects")
    private CollectionBean<String, String> defects;

    /**
     * Evidences use EvidenceBean and Integer as type arguments, matching the run-level evidences.
     */
    @XmlElement(name = "evidences")
    private CollectionBean<EvidenceBean, Integer> evidences;

    public UpdateTestStepResultBean() {
    }

    public UpdateTestStepResultBean(Integer id, String status, String comment,
                                    CollectionBean<String, String> defects,
                                    CollectionBean<EvidenceBean, Integer> evidences) {
        this.id = id;
        this.status = status;
        this.comment = comment;
        this.defects = defects;
        this.evidences = evidences;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public CollectionBean<String, String> getDefects() {
        return defects;
    }

    public void setDefects(CollectionBean<String, String> defects) {
        this.defects = defects;
    }

    public CollectionBean<EvidenceBean, Integer> getEvidences() {
        return evidences;
    }

    public void setEvidences(CollectionBean<EvidenceBean, Integer> evidences) {
        this.evidences = evidences;
    }
}
