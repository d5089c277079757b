package com.soldara.raven.csvimport.web.components;

/**
 * The project chosen in the project picker of the import wizards, written as JSON.
 */
public class ProjectSelectionModel {
    /**
     * The fields are public and have setters but no getters. selected is false until set.
     */
    public String id;
    public String key;
    public String type;
    public boolean selected;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
