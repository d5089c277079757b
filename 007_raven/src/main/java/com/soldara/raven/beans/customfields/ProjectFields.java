package com.soldara.raven.beans.customfields;

import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldConfig2;

import java.util.List;

/**
 * Fields of one project in three groups: data fields, option fields and native field configs. The
 * lists are held as given.
 */
public class ProjectFields {
    private List<Field> dataFields;
    private List<Field> optionFields;
    private List<FieldConfig2> nativeFields;

    public ProjectFields(List<Field> dataFields, List<Field> optionFields, List<FieldConfig2> nativeFields) {
        this.dataFields = dataFields;
        this.optionFields = optionFields;
        this.nativeFields = nativeFields;
    }

    public List<Field> getDataFields() {
        return dataFields;
    }

    public List<Field> getOptionFields() {
        return optionFields;
    }

    public List<FieldConfig2> getNativeFields() {
        return nativeFields;
    }
}
