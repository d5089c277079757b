/*
 * Receives the JSON body of a test run update through Jackson 1.x, which binds to the fields
 * marked with JsonProperty. Unknown properties in the request are ignored rather than failing the
 * mapping. Any property the client leaves out stays null, so null here means "not sent". Per-step
 * changes arrive as nested UpdateTestStepResultBean objects in steps, and per-example changes
 * arrive as TestExampleResultBean objects in examples.
 */
package com.soldara.raven.rest.api.beans.testrun;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.rest.api.beans.CollectionBean;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * representation of a testrun on update
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class UpdateTestRunBean {

    @JsonProperty
    private String status;

    /**
     * Defects and evidences are CollectionBean values, keyed by String and by EvidenceBean
     * respectively, rather than plain lists.
     */
    @JsonProperty
    private CollectionBean<String, String> defects;

    @JsonProperty
    private CollectionBean<EvidenceBean, Integer> evidences;

    @JsonProperty
    private String comment;

    @JsonProperty
    private List<UpdateTestStepResultBean> steps;

    @JsonProperty
    private List<TestExampleResultBean> examples;

    /**
     * assignee is not a constructor parameter. It is set only from JSON or through setAssignee,
     * and it stays null otherwise.
     */
    @JsonProperty
    private String assignee;

    /**
     * Jackson needs this no-argument constructor to create the bean before it fills the fields.
     */
    public UpdateTestRunBean() {
    }

    /**
     * Every argument is stored by reference, lists and CollectionBeans included, with no copying
     * and no null checks.
     */
    public UpdateTestRunBean(String status,
                             CollectionBean<String, String> defects,
                             CollectionBean<EvidenceBean, Integer> evidences,
                             String comment, List<UpdateTestStepResultBean> steps,
                             List<TestExampleResultBean> examples){
        this.status = status;
        this.defects = defects;
        this.evidences = evidences;
        this.comment = comment;
        this.steps = steps;
        this.examples = examples;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<UpdateTestStepResultBean> getSteps() {
        return steps;
    }

    public void setSteps(List<UpdateTestStepResultBean> steps) {
        this.steps = steps;
    }

    public List<TestExampleResultBean> getExamples() {
        return examples;
    }

    public void setExamples(List<TestExampleResultBean> examples) {
        this.examples = examples;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }
}
