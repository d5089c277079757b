/*
 * Reports which test executions were added, which were already linked, the summaries of the added
 * ones, and any errors. JAXB serializes them under element names that differ from the field names.
 */
package com.soldara.raven.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bean to hold data of TestExecToTest operation used for REST serialization.
 *
 */
@XmlRootElement(name ="testexec-to-test")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestExecToTestResultBean {

    @XmlElement(name = "errors")
    private List<String> errorMessages;

    /**
     * Executions that were already linked are emitted under "warnings", not under a name of their
     * own.
     */
    @XmlElement(name = "warnings")
    private List<String> alreadyAddedTestExecs;

    /**
     * Newly added execution keys are emitted as "tests", and their summaries under "summaries".
     */
    @XmlElement(name = "tests")
    private List<String> addedTestsExecs;

    @XmlElement(name = "summaries")
    private List<String> addedTestsExecSummaries;

    /**
     * The parameter order puts added before already added, which differs from the field order;
     * swapping those two list arguments still compiles but files the keys under the wrong element.
     */
    public TestExecToTestResultBean(List<String> errorMessages, List<String> addedTestsExecs, List<String> alreadyAddedTestExecs,
            List<String> addedTestsExecSummaries) {
        this.errorMessages = errorMessages;
        this.addedTestsExecs = addedTestsExecs;
        this.alreadyAddedTestExecs = alreadyAddedTestExecs;
        this.addedTestsExecSummaries = addedTestsExecSummaries;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public List<String> getAddedTestsExecs() {
        return addedTestsExecs;
    }

    public void setAddedTestsExecs(List<String> addedTestsExecs) {
        this.addedTestsExecs = addedTestsExecs;
    }

    public List<String> getAlreadyAddedTestExecs() {
        return alreadyAddedTestExecs;
    }

    public void setAlreadyAddedTestExecs(List<String> alreadyAddedTestExecs) {
        this.alreadyAddedTestExecs = alreadyAddedTestExecs;
    }

    public List<String> getAddedTestsExecSummaries() {
        return addedTestsExecSummaries;
    }

    public void setAddedTestsExecSummaries(List<String> addedTestsExecSummaries) {
        this.addedTestsExecSummaries = addedTestsExecSummaries;
    }

}
