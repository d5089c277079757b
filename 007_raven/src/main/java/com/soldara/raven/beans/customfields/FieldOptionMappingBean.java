package com.soldara.raven.beans.customfields;

import java.util.List;

/**
 * Pairs a custom field with its options, each listing the import values that map to it.
 */
public class FieldOptionMappingBean {
    private CustomFieldBean field;
    private List<MappedOptionBean> options;

    public FieldOptionMappingBean(CustomFieldBean field, List<MappedOptionBean> options) {
        this.field = field;
        this.options = options;
    }

    public CustomFieldBean getField() {
        return field;
    }

    public List<MappedOptionBean> getOptions() {
        return options;
    }
}
