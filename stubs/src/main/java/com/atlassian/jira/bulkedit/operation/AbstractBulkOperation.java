// Stand-in for the Jira host API (com.atlassian.jira.bulkedit.operation).
package com.atlassian.jira.bulkedit.operation;

public abstract class AbstractBulkOperation implements BulkOperation
{
}
