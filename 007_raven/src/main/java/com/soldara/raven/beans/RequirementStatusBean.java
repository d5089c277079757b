package com.soldara.raven.beans;

public class RequirementStatusBean {
    private String name;
    private String label;
    private String color;

    public RequirementStatusBean(String name, String label, String color) {
        this.name = name;
        this.label = label;
        this.color = color;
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

    /**
     * Leaves color null, so readers of getColor must handle a missing color.
     */
    public RequirementStatusBean(String name, String label) {
        this(name, label, null);
    }
}
