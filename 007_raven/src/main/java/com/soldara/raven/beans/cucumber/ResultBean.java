package com.soldara.raven.beans.cucumber;

import com.google.gson.annotations.SerializedName;

public class ResultBean {
    private String status;
    /**
     * Boxed, so a missing duration stays null rather than reading as 0.
     */
    private Double duration;
    /**
     * Maps the JSON key error_message to this camel-case field. Without it Gson would look for
     * errorMessage and leave the value null.
     */
    @SerializedName("error_message")
    private String errorMessage;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Double getDuration() {
        return duration;
    }

    public void setDuration(Double duration) {
        this.duration = duration;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
