package com.soldara.raven.zephyrimport.bean;

/**
 * An option of a Zephyr custom field as read from Zephyr's tables.
 */
public class CustomFieldOptionRow {
    /**
     * Option ids are what FieldValueSource reads from Zephyr's list of selected options.
     */
    private final int customFieldId;
    private final int optionId;
    private final boolean selected;
    private final String optionValue;

    public CustomFieldOptionRow(int customFieldId, int optionId, boolean selected, String optionValue) {
        this.customFieldId = customFieldId;
        this.optionId = optionId;
        this.selected = selected;
        this.optionValue = optionValue;
    }

    public int getCustomFieldId() {
        return customFieldId;
    }

    public int getOptionId() {
        return optionId;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getOptionValue() {
        return optionValue;
    }
}
