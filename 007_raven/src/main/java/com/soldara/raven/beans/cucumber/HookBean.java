package com.soldara.raven.beans.cucumber;

/**
 * A hook has a result like a step, but a match location in place of keyword and name.
 */
public class HookBean extends EvidenceSupport {
    private MatchBean match;
    private ResultBean result;

    public MatchBean getMatch() {
        return match;
    }

    public void setMatch(MatchBean match) {
        this.match = match;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }
}
