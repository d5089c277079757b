package com.soldara.raven.rest.internal.test.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The result of adding a test to test plans: the rows added and the messages for those skipped.
 */
@DoNotObfuscate
public class TestTestPlanAssocResultBean {

    @JsonProperty
    private List<TestTestPlanEntryBean> entries;
    /**
     * Explains the test plans that were skipped.
     */
    @JsonProperty
    private List<String> messages;

    /**
     * Both lists are stored as given, not copied.
     */
    public TestTestPlanAssocResultBean(List<TestTestPlanEntryBean> entries, List<String> messages) {
        this.entries = entries;
        this.messages = messages;
    }

    public List<TestTestPlanEntryBean> getEntries() {
        return entries;
    }

    public List<String> getMessages() {
        return messages;
    }
}
