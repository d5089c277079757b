package com.soldara.raven.rest.internal.chart;

/**
 * A column a chart gadget can show: its value (id) and its label.
 */
public interface ChartColumn {

    /**
     * The id the column is requested by; getLabel gives its display text.
     */
    String getValue();

    String getLabel();
}
