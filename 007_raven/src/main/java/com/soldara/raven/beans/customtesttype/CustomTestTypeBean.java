package com.soldara.raven.beans.customtesttype;

import com.atlassian.jira.issue.customfields.option.Option;
import com.soldara.raven.model.customtesttype.CustomTestType;

/**
 * One option of a custom test type, with its order, kind and context.
 */
public class CustomTestTypeBean {
    private Long id;
    private Long sequence;
    private String option;
    private String kind;
    private String customTestType;
    private Long contextId;
    private boolean isDefault;
    private boolean disabled;

    /**
     * Leaves every field null or false until the setters fill them in.
     */
    public CustomTestTypeBean() {
    }

    public CustomTestTypeBean(Long id, Long sequence, String option, String kind, String customTestType, Long contextId, boolean isDefault, boolean disabled) {
        this.id = id;
        this.sequence = sequence;
        this.option = option;
        this.kind = kind;
        this.customTestType = customTestType;
        this.contextId = contextId;
        this.isDefault = isDefault;
        this.disabled = disabled;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getCustomTestType() {
        return customTestType;
    }

    public void setCustomTestType(String customTestType) {
        this.customTestType = customTestType;
    }

    public Long getContextId() {
        return contextId;
    }

    public void setContextId(Long contextId) {
        this.contextId = contextId;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Takes the id, sequence and value from the option, and the kind from the test type.
     * customTestType and contextId stay null. A null disabled flag on the option counts as
     * enabled.
     */
    public CustomTestTypeBean(CustomTestType customTestType, Option option, boolean isDefault) {
        this(option.getOptionId(), option.getSequence(), option.getValue(), customTestType.getKind(), null, null, isDefault,
                Boolean.TRUE.equals(option.getDisabled()));
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * A null sequence counts as position 0. For example, options with sequences null, 2 and 1 get
     * positions 0, 2 and 1.
     */
    public long getPosition() {
        return sequence == null ? 0L : sequence;
    }
}
