package com.soldara.raven.beans.execution;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of an example, with its outcome and evidence.
 */
public class ExampleStepBean {
    private String keyword;
    private String name;
    /**
     * rank is an int defaulting to 0, while duration is boxed and may stay null.
     */
    private int rank;
    private String type;
    private String status;
    private Long duration;
    private String errorMessage;
    /**
     * Starts empty, but the setter accepts null.
     */
    private List<EvidenceBean> evidences = new ArrayList<>();

    public ExampleStepBean() {
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<EvidenceBean> getEvidences() {
        return evidences;
    }

    public void setEvidences(List<EvidenceBean> evidences) {
        this.evidences = evidences;
    }
}
