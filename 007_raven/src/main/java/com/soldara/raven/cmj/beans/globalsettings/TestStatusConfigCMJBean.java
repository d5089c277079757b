/*
 * Pairs the list of test statuses with a notification-setting string so both travel as one JSON
 * object, which GlobalSettingsCMJBean holds as its testStatuses field. The list is stored and
 * returned as given, without copying or wrapping.
 */
package com.soldara.raven.cmj.beans.globalsettings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

import java.util.List;

/**
 * Wrapper bean used to represent test status settings
 */
@DoNotObfuscate
public class TestStatusConfigCMJBean {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestStatusCMJBean> testStatuses;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String testStatusNotificationSetting;

    public TestStatusConfigCMJBean() {
    }

    public TestStatusConfigCMJBean(final List<TestStatusCMJBean> testStatuses, final String testStatusNotificationSetting) {
        this.testStatuses = testStatuses;
        this.testStatusNotificationSetting = testStatusNotificationSetting;
    }

    public List<TestStatusCMJBean> getTestStatuses() {
        return testStatuses;
    }

    public String getTestStatusNotificationSetting() {
        return testStatusNotificationSetting;
    }
}
