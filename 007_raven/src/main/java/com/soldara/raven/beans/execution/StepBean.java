package com.soldara.raven.beans.execution;

/**
 * Manual step given as action, data and result text; each may be null.
 */
public class StepBean {
    private String action;
    private String data;
    private String result;

    public StepBean() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
