package com.soldara.raven.beans.customfields;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OptionsValueBean extends CustomFieldValueBean {
    private List<FieldOptionValueBean> options;

    public List<FieldOptionValueBean> getOptions() {
        return options;
    }

    @JsonCreator
    public OptionsValueBean(@JsonProperty("entityId") int entityId, @JsonProperty("customField") CustomFieldBean customField, @JsonProperty("options") List<FieldOptionValueBean> options) {
        super(entityId, customField);
        this.options = options;
    }

    /**
     * The value is the text of the selected options only, in list order; null options give an
     * empty list.
     */
    @Override
    public List<String> getValue() {
        return options == null ? new ArrayList<>() : options.stream().filter(FieldOptionValueBean::getSelected)
                .map(FieldOptionValueBean::getValue).collect(Collectors.toList());
    }

    /**
     * Empty unless at least one option is selected, so a list of only unselected options counts as
     * empty.
     */
    @Override
    public boolean fieldValueIsEmpty() {
        return options == null || options.stream().noneMatch(FieldOptionValueBean::getSelected);
    }

    /**
     * Copies each option, so the clone's options are separate objects; null options become an
     * empty list.
     */
    @Override
    public OptionsValueBean deepClone() {
        List<FieldOptionValueBean> copy = new ArrayList<>();
        if (options != null) {
            options.forEach(o -> copy.add(new FieldOptionValueBean(o.getId(), o.getValue(), o.getSelected())));
        }
        return new OptionsValueBean(getEntityId(), getCustomField(), copy);
    }

    /**
     * Selected option texts joined by a comma and a space, e.g. A and C selected give "A, C".
     */
    public String toChangeLogValue() {
        return options == null ? "" : options.stream().filter(FieldOptionValueBean::getSelected)
                .map(FieldOptionValueBean::getValue).collect(Collectors.joining(", "));
    }
}
