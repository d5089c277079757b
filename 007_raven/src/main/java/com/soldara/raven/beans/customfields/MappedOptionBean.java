package com.soldara.raven.beans.customfields;

import java.util.List;

/**
 * One field option and the raw import values that are mapped to it.
 */
public class MappedOptionBean {
    private FieldOptionBean option;
    private List<String> mappedValues;

    public MappedOptionBean(FieldOptionBean option, List<String> mappedValues) {
        this.option = option;
        this.mappedValues = mappedValues;
    }

    public FieldOptionBean getOption() {
        return option;
    }

    public List<String> getMappedValues() {
        return mappedValues;
    }
}
