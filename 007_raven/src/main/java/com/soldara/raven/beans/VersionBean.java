package com.soldara.raven.beans;

import javax.xml.bind.annotation.*;

/**
 * With PROPERTY access, XML names come from the getters, so renaming isArchived or isReleased
 * renames the output.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class VersionBean {
    private String id;
    private String name;
    private String description;
    private boolean archived;
    private boolean released;

    public VersionBean(String id, String name, String description, boolean archived, boolean released) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.archived = archived;
        this.released = released;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Short form for a version that is neither archived nor released.
     */
    public VersionBean(String id, String name, String description) {
        this(id, name, description, false, false);
    }
}
