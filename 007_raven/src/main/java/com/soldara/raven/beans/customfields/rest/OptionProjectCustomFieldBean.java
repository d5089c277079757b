package com.soldara.raven.beans.customfields.rest;

import com.soldara.raven.model.customfields.CustomFieldType2;
import java.util.List;

/**
 * Project custom field of an option type, adding its option texts to the common properties.
 */
public class OptionProjectCustomFieldBean extends ProjectCustomFieldBean {
    private List<String> options;

    public List<String> getOptions() {
        return options;
    }

    public OptionProjectCustomFieldBean(long id, String name, String description, CustomFieldType2 type, boolean required,
                                        boolean enabled, List<String> testTypes, List<String> options) {
        super(id, name, description, type, required, enabled, testTypes);
        this.options = options;
    }
}
