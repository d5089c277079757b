// Stand-in for the Jira host API (com.atlassian.jira.bc).
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;

/**
 * The outcome of a service call.
 */
public interface ServiceResult
{
    boolean isValid();

    ErrorCollection getErrorCollection();
}
