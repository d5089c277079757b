/*
 * Active Objects entity holding a Zephyr custom field value on one test step, the counterpart of
 * ZephyrExecutionCF keyed by test step id instead of execution id. It has the same date, large
 * text, string, number and selected-options columns, with string constants naming them for
 * queries.
 */
package com.soldara.raven.zephyrimport.model;

import com.soldara.raven.RavenEntity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
@RavenEntity
public interface ZephyrTestStepCF extends Entity {
    String CUSTOM_FIELD_ID  = "CUSTOM_FIELD_ID";
    String DATE_VALUE  = "DATE_VALUE";
    String ID  = "ID";
    String LARGE_VALUE  = "LARGE_VALUE";
    String NUMBER_VALUE  = "NUMBER_VALUE";
    String SELECTED_OPTIONS  = "SELECTED_OPTIONS";
    String STRING_VALUE  = "STRING_VALUE";
    String TEST_STEP_ID  = "TEST_STEP_ID";

    /**
     * Together with getCustomFieldId, this id tells which step and field a row's value belongs to.
     */
    int getTestStepId();

    void setTestStepId(int testStepId);

    int getCustomFieldId();

    void setCustomFieldId(int customFieldId);

    Date getDateValue();

    void setDateValue(Date dateValue);

    String getLargeValue();

    void setLargeValue(String largeValue);

    String getStringValue();

    void setStringValue(String stringValue);

    String getSelectedOptions();

    void setSelectedOptions(String selectedOptions);

    Double getNumberValue();

    void setNumberValue(Double stringValue);
}
