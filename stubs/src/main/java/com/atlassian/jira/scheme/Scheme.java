// Stand-in for the Jira host API (com.atlassian.jira.scheme).
package com.atlassian.jira.scheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Scheme {
    private final Long id;
    private final String type;
    private final String name;
    private final List<SchemeEntity> entities;

    public Scheme(Long id, String type, String name, Collection<SchemeEntity> entities) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.entities = new ArrayList<>(entities);
    }

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public List<SchemeEntity> getEntities() {
        return entities;
    }
}
