/*
 * Receives one test step's changes inside a test run update, bound from JSON by Jackson 1.x
 * through the field annotations. Unknown JSON properties are ignored. Fields the client does not
 * send stay null. Defects and evidences use the same CollectionBean shapes as in
 * UpdateTestRunBean, and the comment and actual result arrive as plain strings.
 */
package com.soldara.raven.rest.api.beans.testrun;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.rest.api.beans.CollectionBean;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * representation of a teststep result on update
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class UpdateTestStepResultBean {

    /**
     * id is a boxed Integer, so a step sent without an id leaves it null instead of 0.
     */
    @JsonProperty
    private Integer id;

    @JsonProperty
    private String status;

    @JsonProperty
    private String comment;

    @JsonProperty
    private CollectionBean<String, String> defects;

    @JsonProperty
    private CollectionBean<EvidenceBean, Integer> evidences;

    @JsonProperty
    private String actualResult;

    /**
     * Jackson creates the bean through this no-argument constructor and then sets the fields
     * directly.
     */
    public UpdateTestStepResultBean() {
    }

    /**
     * The arguments, including both CollectionBeans, are stored by reference without copying.
     */
    public UpdateTestStepResultBean(Integer id, String status, String comment,
                                    CollectionBean<String, String> defects,
                                    CollectionBean<EvidenceBean, Integer> evidences,
                                    String actualResult) {
        this.id = id;
        this.status = status;
        this.comment = comment;
        this.defects = defects;
        this.evidences = evidences;
        this.actualResult = actualResult;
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

    /**
     * actualResult has a getter but no setter. Jackson fills it through the annotated field, and
     * Java code can set it only through the full constructor.
     */
    public String getActualResult() {
        return actualResult;
    }
}
