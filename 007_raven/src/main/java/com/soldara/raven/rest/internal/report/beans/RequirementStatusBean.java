package com.soldara.raven.rest.internal.report.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.requirement.RequirementStatus;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * How many requirements of a report have one requirement status, with the status' label, color
 * and display order.
 */
@DoNotObfuscate
public class RequirementStatusBean {

    @JsonProperty
    private final String name;
    @JsonProperty
    private final String label;
    @JsonProperty
    private final String color;
    @JsonProperty
    private final int order;
    @JsonProperty
    private final int count;

    /**
     * Copies the status' name(), label, color and order once, so the bean keeps those values
     * whatever happens to the status later.
     */
    public RequirementStatusBean(RequirementStatus status, int count) {
        this.name = status.name();
        this.label = status.getLabel();
        this.color = status.getColor();
        // The display order is for sorting statuses; the count plays no part in it.
        this.order = status.getOrder();
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getColor() {
        return color;
    }

    public int getOrder() {
        return order;
    }

    public int getCount() {
        return count;
    }
}
