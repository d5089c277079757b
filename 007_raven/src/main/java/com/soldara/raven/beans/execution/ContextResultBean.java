package com.soldara.raven.beans.execution;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of one context of a test run, with its evidence, custom field updates and examples.
 */
public class ContextResultBean {
    private String name;
    private String status;
    private String log;
    private String comment;
    /**
     * duration is boxed, so an unset one stays null. The start and finish times are kept as
     * strings and are not parsed here.
     */
    private Long duration;
    private String startedAt;
    private String finishedAt;
    /**
     * The three lists start empty so callers can add to them at once. A setter can still replace
     * any of them with null.
     */
    private List<EvidenceBean> evidences = new ArrayList<>();
    private List<UpdateTestRunCustomFields<?>> customFields = new ArrayList<>();
    private List<ExampleBean> detailExamples = new ArrayList<>();

    public ContextResultBean() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    public String getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(String finishedAt) {
        this.finishedAt = finishedAt;
    }

    public List<EvidenceBean> getEvidences() {
        return evidences;
    }

    public void setEvidences(List<EvidenceBean> evidences) {
        this.evidences = evidences;
    }

    public List<UpdateTestRunCustomFields<?>> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<UpdateTestRunCustomFields<?>> customFields) {
        this.customFields = customFields;
    }

    public List<ExampleBean> getDetailExamples() {
        return detailExamples;
    }

    public void setDetailExamples(List<ExampleBean> detailExamples) {
        this.detailExamples = detailExamples;
    }
}
