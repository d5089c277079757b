// Stand-in for the Jira host API (com.atlassian.jira.event.type).
package com.atlassian.jira.event.type;

public class EventType
{
    public static final Long ISSUE_CREATED_ID = 1L;
    public static final Long ISSUE_UPDATED_ID = 2L;
    public static final Long ISSUE_RESOLVED_ID = 5L;
    public static final Long ISSUE_CLOSED_ID = 6L;
    public static final Long ISSUE_REOPENED_ID = 7L;
    public static final Long ISSUE_DELETED_ID = 8L;
    public static final Long ISSUE_MOVED_ID = 9L;
    public static final Long ISSUE_WORKSTARTED_ID = 11L;
    public static final Long ISSUE_WORKSTOPPED_ID = 12L;
    public static final Long ISSUE_GENERICEVENT_ID = 13L;
    public static final Long ISSUE_ARCHIVED_ID = 18L;

    private final Long id;
    private final String name;
    private final String description;
    private final Long templateId;

    public EventType(String name, String description, Long templateId)
    {
        this(null, name, description, templateId);
    }

    public EventType(Long id, String name, String description, Long templateId)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.templateId = templateId;
    }

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public Long getTemplateId()
    {
        return templateId;
    }
}
