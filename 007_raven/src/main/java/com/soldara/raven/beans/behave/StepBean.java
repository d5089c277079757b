package com.soldara.raven.beans.behave;

import java.util.List;

/**
 * Unlike the cucumber StepBean, keeps output lines as strings and has no embeddings, since it does
 * not extend EvidenceSupport.
 */
public class StepBean {
    private String keyword;
    private String name;
    private ResultBean result;
    private List<String> output;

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

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public List<String> getOutput() {
        return output;
    }

    public void setOutput(List<String> output) {
        this.output = output;
    }
}
