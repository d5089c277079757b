package com.soldara.raven.beans;

import java.util.List;

/**
 * The test-side counterpart of TestSetTestAssocResultBean: the test sets, plus any error messages.
 */
public class TestTestSetAssocResultBean {
    private List<TestTestSetEntryBean> testSets;
    private List<String> errors;

    public TestTestSetAssocResultBean(List<TestTestSetEntryBean> testSets, List<String> errors) {
        this.testSets = testSets;
        this.errors = errors;
    }

    public List<TestTestSetEntryBean> getTestSets() {
        return testSets;
    }

    public List<String> getErrors() {
        return errors;
    }
}
