package com.soldara.raven.webwork.preferences;

/**
 * An issue link type as the configuration pages show it: its name, its outward and inward texts,
 * and its style.
 */
public class RavenIssueLink {

    private final String name;
    private final String outward;
    private final String inward;
    private final String style;

    /**
     * Values are kept as given; none is checked, so any may be null.
     */
    public RavenIssueLink(String name, String outward, String inward, String style) {
        this.name = name;
        this.outward = outward;
        this.inward = inward;
        this.style = style;
    }

    public String getName() {
        return name;
    }

    public String getOutward() {
        return outward;
    }

    public String getInward() {
        return inward;
    }

    public String getStyle() {
        return style;
    }
}
