package com.soldara.raven.beans.nunit;

public class NUnitTestSuiteBean {
    private String version;
    private TestSuiteBean[] testSuiteBeans;

    public String getVersion() {
        return version;
    }

    public TestSuiteBean[] getTestSuiteBeans() {
        return testSuiteBeans;
    }

    /**
     * Private, so the version can only be "2" or "3", set through the factories below.
     */
    private NUnitTestSuiteBean(String version, TestSuiteBean[] testSuiteBeans) {
        this.version = version;
        this.testSuiteBeans = testSuiteBeans;
    }

    public static NUnitTestSuiteBean nUnit2(TestSuiteBean[] testSuiteBeans) {
        return new NUnitTestSuiteBean("2", testSuiteBeans);
    }

    public static NUnitTestSuiteBean nUnit3(TestSuiteBean[] testSuiteBeans) {
        return new NUnitTestSuiteBean("3", testSuiteBeans);
    }
}
