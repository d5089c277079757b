/*
 * Active Objects entity, stored in table ZPHCF_OPTIONS, holding one option of a Zephyr custom
 * field: the field it belongs to, its value, a disabled flag, a parent option id and a sequence.
 * The string constants name the columns for queries, and @Preload loads every column when a row is
 * fetched.
 */
package com.soldara.raven.zephyrimport.model;

import com.soldara.raven.RavenEntity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@RavenEntity
@Table(value = "ZPHCF_OPTIONS")
public interface ZephyrCustomFieldOptions extends Entity
{
    String CUSTOM_FIELD_ID = "CUSTOM_FIELD_ID";
    String OPTION_VALUE  = "OPTION_VALUE";
    String IS_DISABLED  = "isDisabled";
    String PARENT_OPTION_ID  = "PARENT_OPTION_ID";
    String SEQUENCE  = "SEQUENCE";
    String ID  = "ID";

    long getCustomFieldId();
    void setCustomFieldId(long customFieldId);

    String getOptionValue();
    void setOptionValue(String optionValue);

    boolean getIsDisabled();
    void setIsDisabled(boolean isDisabled);

    void setParentOptionId(long parentOptionId);
    long getParentOptionId();

    void setSequence(long sequence);
    long getSequence();
}
