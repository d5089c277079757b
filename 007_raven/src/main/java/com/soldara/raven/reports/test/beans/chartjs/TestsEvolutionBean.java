/*
 * Holds the data for a test evolution line chart. JAXB serializes it from its fields as a root
 * element named data, with labels, datasets, total, an error flag and an error message. Callers
 * build it through three static factories: one with labels, datasets and a total, one that sets
 * the error flag with a message and empty lists, and one that is empty. Only the total can be set
 * after construction. The lists are returned as held, so callers can add to them.
 */
package com.soldara.raven.reports.test.beans.chartjs;

import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestsEvolutionBean {
    @XmlElement(name = "labels")
    private List<String> labels;

    @XmlElement(name = "datasets")
    private List<TestsEvolutionDataBean> datasets;

    @XmlElement(name = "total")
    private int total;

    @XmlElement(name = "hasError")
    private boolean hasError;

    /**
     * With no name given, JAXB uses the field name errorMessage as the element name.
     */
    @XmlElement
    private String errorMessage;

    private TestsEvolutionBean() {
        this.labels = new ArrayList<>();
        this.datasets = new ArrayList<>();
        this.hasError = false;
    }

    private TestsEvolutionBean(boolean hasError, String errorMessage) {
        this.labels = new ArrayList<>();
        this.datasets = new ArrayList<>();
        this.hasError = hasError;
        this.errorMessage = errorMessage;
    }

    /**
     * Keeps the given lists without copying them; hasError is false and errorMessage stays null.
     */
    private TestsEvolutionBean(List<String> labels, List<TestsEvolutionDataBean> datasets, int total) {
        this.labels = labels;
        this.datasets = datasets;
        this.total = total;
        this.hasError = false;
    }

    public static TestsEvolutionBean withData(List<String> labels, List<TestsEvolutionDataBean> datasets, int total) {
        return new TestsEvolutionBean(labels, datasets, total);
    }

    public static TestsEvolutionBean withLimitExceeded(String errorMessage) {
        return new TestsEvolutionBean(true, errorMessage);
    }

    /**
     * Gives empty lists, a total of 0, no error and a null message.
     */
    public static TestsEvolutionBean empty() {
        return new TestsEvolutionBean();
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<TestsEvolutionDataBean> getDatasets() {
        return datasets;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean hasError() {
        return hasError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
