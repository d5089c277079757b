package com.soldara.raven.history;

import com.atlassian.jira.issue.history.ChangeItemBean;

/**
 * Builds one history item of a custom field. Each value is given as the text shown, then the
 * stored value (which may be null).
 */
public class ChangeItemBeanBuilder {

    private String field;
    private String from;
    private String fromString;
    private String to;
    private String toString;

    public ChangeItemBeanBuilder field(String field) {
        this.field = field;
        return this;
    }

    public ChangeItemBeanBuilder withField(String field) {
        return field(field);
    }

    /**
     * The shown text comes first and the stored value second, the reverse of the order the bean's
     * constructor takes them in.
     */
    public ChangeItemBeanBuilder from(String fromString, String from) {
        this.fromString = fromString;
        this.from = from;
        return this;
    }

    public ChangeItemBeanBuilder withOldValue(String fromString, String from) {
        return from(fromString, from);
    }

    public ChangeItemBeanBuilder to(String toString, String to) {
        this.toString = toString;
        this.to = to;
        return this;
    }

    public ChangeItemBeanBuilder withNewValue(String toString, String to) {
        return to(toString, to);
    }

    /**
     * Always a custom-field item. A side that was never set goes in as null for both its text and
     * its value.
     */
    public ChangeItemBean build() {
        return new ChangeItemBean(ChangeItemBean.CUSTOM_FIELD, field, from, fromString, to, toString);
    }
}
