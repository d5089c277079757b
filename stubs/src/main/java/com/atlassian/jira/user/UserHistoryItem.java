// Stand-in for the Jira host API (com.atlassian.jira.user).
package com.atlassian.jira.user;

public class UserHistoryItem {
    public static final Type PROJECT = new Type("Project");

    private final Type type;
    private final String entityId;
    private final long lastViewed;

    public UserHistoryItem(Type type, String entityId, long lastViewed) {
        this.type = type;
        this.entityId = entityId;
        this.lastViewed = lastViewed;
    }

    public Type getType() {
        return type;
    }

    public String getEntityId() {
        return entityId;
    }

    public long getLastViewed() {
        return lastViewed;
    }

    public static final class Type {
        private final String name;

        public Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
