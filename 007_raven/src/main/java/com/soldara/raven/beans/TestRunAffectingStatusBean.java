/*
 * Pairs a test key with one test execution that affects its status, holding the execution's key,
 * summary, environment and status bean, serialized as testRunAffectingStatus. The constructor is
 * private, so instances are made only through builder(). The Builder collects values through
 * chained with-calls, and build() copies them into a fresh bean. The bean's getters and setters
 * are private too, so no code outside this class can change a built bean.
 */
package com.soldara.raven.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a data bean composed of data about the Test Execution status and the related Test execution.
 */
@XmlRootElement(name = "testRunAffectingStatus")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestRunAffectingStatusBean {

    /**
     * With FIELD access and no annotations, each of these fields is serialized under its own name.
     */
    private String testKey;
    private String testExecKey;
    private String testExecSummary;
    private String environment;
    private StatusBean testExecStatus;

    private TestRunAffectingStatusBean() {
    }

    private String getTestKey() {
        return testKey;
    }

    private void setTestKey(String testKey) {
        this.testKey = testKey;
    }

    private String getTestExecKey() {
        return testExecKey;
    }

    private void setTestExecKey(String testExecKey) {
        this.testExecKey = testExecKey;
    }

    private String getTestExecSummary() {
        return testExecSummary;
    }

    private void setTestExecSummary(String testExecSummary) {
        this.testExecSummary = testExecSummary;
    }

    private String getEnvironment() {
        return environment;
    }

    private void setEnvironment(String environment) {
        this.environment = environment;
    }

    private StatusBean getTestExecStatus() {
        return testExecStatus;
    }

    private void setTestExecStatus(StatusBean testExecStatus) {
        this.testExecStatus = testExecStatus;
    }

    /**
     * Returns a new, empty Builder on each call, so callers never share a builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Values never set stay null in the built bean, and nothing is required or checked.
     */
    public static final class Builder {
        private String testKey;
        private String testExecKey;
        private String testExecSummary;
        private String environment;
        private StatusBean testExecStatus;

        private Builder() {
        }

        public Builder withTestKey(String testKey) {
            this.testKey = testKey;
            return this;
        }

        public Builder withTestExecKey(String testExecKey) {
            this.testExecKey = testExecKey;
            return this;
        }

        public Builder withTestExecSummary(String testExecSummary) {
            this.testExecSummary = testExecSummary;
            return this;
        }

        public Builder withEnvironment(String environment) {
            this.environment = environment;
            return this;
        }

        public Builder withTestExecStatus(StatusBean testExecStatus) {
            this.testExecStatus = testExecStatus;
            return this;
        }

        /**
         * Copies the current values into a new bean. The Builder can be reused, and later
         * with-calls do not affect beans already built.
         */
        public TestRunAffectingStatusBean build() {
            final TestRunAffectingStatusBean testRunAffectingStatusBean = new TestRunAffectingStatusBean();
            testRunAffectingStatusBean.testKey = this.testKey;
            testRunAffectingStatusBean.testExecKey = this.testExecKey;
            testRunAffectingStatusBean.testExecSummary = this.testExecSummary;
            testRunAffectingStatusBean.environment = this.environment;
            testRunAffectingStatusBean.testExecStatus = this.testExecStatus;
            return testRunAffectingStatusBean;
        }
    }
}
