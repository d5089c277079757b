// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.web).
package com.atlassian.jira.plugins.importer.web;

import com.atlassian.jira.plugins.importer.imports.importer.AbstractConfigBean;

/**
 * The state of one import run kept in the user's session.
 */
public class ImportProcessBean
{
    private AbstractConfigBean configBean;

    public AbstractConfigBean getConfigBean()
    {
        return configBean;
    }

    public void setConfigBean(AbstractConfigBean configBean)
    {
        this.configBean = configBean;
    }
}
