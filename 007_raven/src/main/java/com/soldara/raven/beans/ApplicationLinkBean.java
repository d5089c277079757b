package com.soldara.raven.beans;

/**
 * Fields are set only in the constructor and have no setters.
 */
public class ApplicationLinkBean {
    private String id;
    private String name;
    private String displayUrl;
    private String rpcUrl;
    private boolean primary;

    public ApplicationLinkBean(String id, String name, String displayUrl, String rpcUrl, boolean primary) {
        this.id = id;
        this.name = name;
        this.displayUrl = displayUrl;
        this.rpcUrl = rpcUrl;
        this.primary = primary;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public String getRpcUrl() {
        return rpcUrl;
    }

    public boolean isPrimary() {
        return primary;
    }
}
