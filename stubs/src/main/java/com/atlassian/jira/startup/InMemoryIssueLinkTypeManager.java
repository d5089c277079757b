// Stand-in for the Jira host: in-memory issue link types.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Holds the link types created through it, by id. A link type with a style (such as "jira_subtask_link") is a
 * system link type.
 */
public class InMemoryIssueLinkTypeManager implements IssueLinkTypeManager {

    private final Map<Long, IssueLinkType> linkTypes = new TreeMap<>();
    private long nextId = 10000;

    @Override
    public synchronized void createIssueLinkType(String name, String outward, String inward, String style) {
        long id = nextId++;
        linkTypes.put(id, new StoredLinkType(id, name, inward, outward, style));
        HostTables.write(HostTables.sql("INSERT INTO issuelinktype (id) VALUES (?)", id));
    }

    @Override
    public synchronized IssueLinkType getIssueLinkType(Long id) {
        return linkTypes.get(id);
    }

    @Override
    public IssueLinkType getIssueLinkType(Long id, boolean excludeSystemLinks) {
        IssueLinkType linkType = getIssueLinkType(id);
        return linkType != null && excludeSystemLinks && linkType.isSystemLinkType() ? null : linkType;
    }

    @Override
    public synchronized Collection<IssueLinkType> getIssueLinkTypes() {
        return linkTypes.values().stream().filter(type -> !type.isSystemLinkType()).collect(Collectors.toList());
    }

    @Override
    public synchronized Collection<IssueLinkType> getIssueLinkTypesByName(String name) {
        return linkTypes.values().stream().filter(type -> type.getName().equals(name)).collect(Collectors.toList());
    }

    @Override
    public synchronized Collection<IssueLinkType> getIssueLinkTypesByStyle(String style) {
        return linkTypes.values().stream().filter(type -> Objects.equals(type.getStyle(), style)).collect(Collectors.toList());
    }

    private static class StoredLinkType implements IssueLinkType {

        private final Long id;
        private final String name;
        private final String inward;
        private final String outward;
        private final String style;

        StoredLinkType(Long id, String name, String inward, String outward, String style) {
            this.id = id;
            this.name = name;
            this.inward = inward;
            this.outward = outward;
            this.style = style;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getInward() {
            return inward;
        }

        @Override
        public String getOutward() {
            return outward;
        }

        @Override
        public String getStyle() {
            return style;
        }

        @Override
        public boolean isSubTaskLinkType() {
            return "jira_subtask_link".equals(style);
        }

        @Override
        public boolean isSystemLinkType() {
            return style != null && style.startsWith("jira_");
        }
    }
}
