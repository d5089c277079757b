package com.soldara.raven.beans;

import java.util.List;

/**
 * Holds the tests and error messages together. Both lists are stored by reference, not copied.
 */
public class TestSetTestAssocResultBean {
    private List<TestSetTestBean> tests;
    private List<String> errors;

    public TestSetTestAssocResultBean(List<TestSetTestBean> tests, List<String> errors) {
        this.tests = tests;
        this.errors = errors;
    }

    public List<TestSetTestBean> getTests() {
        return tests;
    }

    public List<String> getErrors() {
        return errors;
    }
}
