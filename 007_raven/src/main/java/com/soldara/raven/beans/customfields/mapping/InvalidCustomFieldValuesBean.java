package com.soldara.raven.beans.customfields.mapping;

import com.soldara.raven.beans.customfields.CustomFieldBean;
import java.util.Collections;
import java.util.List;

/**
 * A field whose values failed validation, with the rows affected and the offending values.
 */
public class InvalidCustomFieldValuesBean {
    private CustomFieldBean customField;
    private List<Integer> rows;
    private List<String> values;

    public InvalidCustomFieldValuesBean(CustomFieldBean customField, List<Integer> rows, List<String> values) {
        this.customField = customField;
        this.rows = rows;
        this.values = values;
    }

    public CustomFieldBean getCustomField() {
        return customField;
    }

    public List<Integer> getRows() {
        return rows;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * For problems reported by row alone; values is then an empty, immutable list.
     */
    public InvalidCustomFieldValuesBean(CustomFieldBean customField, List<Integer> rows) {
        this(customField, rows, Collections.emptyList());
    }
}
