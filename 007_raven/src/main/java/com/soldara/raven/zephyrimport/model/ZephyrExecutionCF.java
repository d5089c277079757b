/*
 * Active Objects entity holding a Zephyr custom field value on one execution, found by its custom
 * field id together with its execution id. Separate columns for date, large text, string, number
 * and selected options sit side by side, and the string constants name those columns for queries.
 */
package com.soldara.raven.zephyrimport.model;

import com.soldara.raven.RavenEntity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
@RavenEntity
public interface ZephyrExecutionCF extends Entity
{
    String CUSTOM_FIELD_ID  = "CUSTOM_FIELD_ID";
    String DATE_VALUE  = "DATE_VALUE";
    String ID  = "ID";
    String LARGE_VALUE  = "LARGE_VALUE";
    String NUMBER_VALUE  = "NUMBER_VALUE";
    String SELECTED_OPTIONS  = "SELECTED_OPTIONS";
    String STRING_VALUE  = "STRING_VALUE";
    String EXECUTION_ID  = "EXECUTION_ID";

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

    /**
     * The boxed Double can be null, unlike the int ids, so a row can carry no numeric value.
     */
    Double getNumberValue();

    void setNumberValue(Double stringValue);

    int getExecutionID();

    void setExecutionID(int id);
}
