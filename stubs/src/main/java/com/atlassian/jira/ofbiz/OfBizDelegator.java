// Stand-in for the Jira host API (com.atlassian.jira.ofbiz).
package com.atlassian.jira.ofbiz;

import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/**
 * Reads and writes rows of the host's entity tables.
 */
public interface OfBizDelegator
{
    GenericValue createValue(String entityName, Map<String, Object> fields);
}
