/*
 * Holds a value and label pair that Jackson serializes from its annotated fields; it is built
 * either from two strings or by copying the value and label of a ChartColumn.
 */
package com.soldara.raven.gadget.testrunslist.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.rest.internal.chart.ChartColumn;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class ColumnBean {

    @JsonProperty
    private String value;

    @JsonProperty
    private String label;


    public ColumnBean(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public ColumnBean(ChartColumn chartColumn) {
        value = chartColumn.getValue();
        label = chartColumn.getLabel();
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
