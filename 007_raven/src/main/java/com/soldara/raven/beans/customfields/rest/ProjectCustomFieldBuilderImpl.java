package com.soldara.raven.beans.customfields.rest;

import com.soldara.raven.beans.customfields.CustomFieldBean;
import java.util.List;

public class ProjectCustomFieldBuilderImpl implements ProjectCustomFieldBuilder {
    @Override
    public ProjectCustomFieldBean buildProjectCustomFieldBean(CustomFieldBean customField) {
        // customField must not be null, since its getters are called unchecked. Both builders copy
        // the same seven properties in the same order, so a property added to one bean belongs in
        // the other call too.
        return new ProjectCustomFieldBean(customField.getIdNumeric(), customField.getName(), customField.getDescription(),
                customField.getType(), customField.getRequired(), customField.getEnabled(), customField.getFieldTestTypes());
    }

    @Override
    public OptionProjectCustomFieldBean buildOptionProjectCustomFieldBean(CustomFieldBean customField, List<String> options) {
        return new OptionProjectCustomFieldBean(customField.getIdNumeric(), customField.getName(), customField.getDescription(),
                customField.getType(), customField.getRequired(), customField.getEnabled(), customField.getFieldTestTypes(), options);
    }
}
