package com.soldara.raven.beans.cucumber;

/**
 * Extends EvidenceSupport so a step's embeddings are read along with its keyword, name and result.
 */
public class StepBean extends EvidenceSupport {
    private String keyword;
    private String name;
    private ResultBean result;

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
}
