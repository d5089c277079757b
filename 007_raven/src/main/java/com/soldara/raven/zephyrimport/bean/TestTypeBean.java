package com.soldara.raven.zephyrimport.bean;

import com.atlassian.jira.issue.customfields.option.Option;

/**
 * A test type of a project: its option of the test type field.
 */
public class TestTypeBean {
    /**
     * Held as given; the constructor does not check it for null.
     */
    private final Option type;

    public TestTypeBean(Option type) {
        this.type = type;
    }

    public Option getType() {
        return type;
    }
}
