package com.soldara.raven.issuetype;

/**
 * The issue types Raven adds to the host. The Jira issue type of each is found through RavenIssueTypeService.
 */
public enum RavenIssueType
{
    /**
     * Setup matches each name, ignoring case, against existing Jira issue types when no id is
     * stored, and otherwise creates a type under that name.
     */
    TEST("test", "Test", false),
    PRECONDITION("precondition", "Pre-Condition", false),
    TESTSET("testset", "Test Set", false),
    TESTEXECUTION("testexecution", "Test Execution", false),
    /**
     * This is the only sub-task constant, so it is the only type created as a sub-task issue type.
     */
    SUBTASKTESTEXECUTION("subtestexecution", "Sub Test Execution", true),
    TESTPLAN("testplan", "Test Plan", false);

    private final String id;

    private final String name;

    private final boolean subTask;

    RavenIssueType(String id, String name, boolean subTask)
    {
        this.id = id;
        this.name = name;
        this.subTask = subTask;
    }

    /**
     * A stable key of the type, independent of its Jira issue type.
     */
    public String getId()
    {
        return id;
    }

    /**
     * The name the Jira issue type is created with.
     */
    public String getName()
    {
        return name;
    }

    /**
     * getLabel and getDisplayName both return the same value as getName.
     */
    public String getLabel()
    {
        return name;
    }

    public String getDisplayName()
    {
        return name;
    }

    public boolean isSubTask()
    {
        return subTask;
    }

    /**
     * The type with that name or constant name, ignoring case; null when there is none.
     */
    public static RavenIssueType valueOfByName(String name)
    {
        // For example, "test set", "Test Set" and "TESTSET" all give TESTSET. A null name matches
        // nothing and returns null.
        for (RavenIssueType type : values()) {
            if (type.name.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
