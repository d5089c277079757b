// Stand-in for the Jira host API (com.atlassian.jira.ofbiz).
package com.atlassian.jira.ofbiz;

import com.atlassian.jira.component.ComponentAccessor;
import org.ofbiz.core.entity.config.DatasourceInfo;

/**
 * Gives the host's datasource, as registered by the launcher.
 */
public class DefaultOfBizConnectionFactory
{
    public DatasourceInfo getDatasourceInfo()
    {
        return ComponentAccessor.getComponent(DatasourceInfo.class);
    }
}
