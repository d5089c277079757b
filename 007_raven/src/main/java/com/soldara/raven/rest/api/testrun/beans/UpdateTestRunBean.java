/*
 * Carries a requested change to a test run: a status name, a comment, defects and evidences as
 * CollectionBean values, per-step updates and Cucumber example results. Fields are bound by their
 * XmlElement names, and the no-arg constructor leaves every field null. Any field missing from the
 * request therefore stays null. The full constructor and the setters store references as given,
 * without copying.
 */
package com.soldara.raven.rest.api.testrun.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.rest.api.beans.CollectionBean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

@DoNotObfuscate
public class UpdateTestRunBean {

    /**
     * Status is given as a name string, matching the names the read beans send.
     */
    @XmlElement(name = "status")
    private String status;
    /**
     * Defects are a CollectionBean with String for both type arguments, and evidences use
     * EvidenceBean and Integer. The same shapes are used for each step in
     * UpdateTestStepResultBean.
     */
    @XmlElement(name = "defects")
    private CollectionBean<String, String> defects;
    @XmlElement(name = "evidences")
    private CollectionBean<EvidenceBean, Integer> evidences;

    @XmlElement(name = "comment")
    private String comment;

    /**
     * Each entry carries its own id attribute alongside its changes.
     */
    @XmlElement(name = "steps")
    private List<UpdateTestStepResultBean> steps;

    /**
     * Reuses the read-side example bean, so an example update has the same id, rank, status and
     * step layout that is returned when reading.
     */
    @XmlElement(name = "examples")
    private List<TestExampleResultBean> examples;

    public UpdateTestRunBean() {
    }

    /**
     * Every argument is stored by reference, and nulls are accepted.
     */
    public UpdateTestRunBean(final String status,
                             final CollectionBean<String, String> defects,
                             final CollectionBean<EvidenceBean, Integer> evidences, final String comment,
                             final List<UpdateTestStepResultBean> steps, final List<TestExampleResultBean> examples) {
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

    public void setStatus(final String status) {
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
}
