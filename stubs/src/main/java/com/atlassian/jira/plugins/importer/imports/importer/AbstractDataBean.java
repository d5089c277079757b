// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.imports.importer).
package com.atlassian.jira.plugins.importer.imports.importer;

import com.atlassian.jira.plugins.importer.external.beans.ExternalAttachment;
import com.atlassian.jira.plugins.importer.external.beans.ExternalIssue;

import java.util.Collection;
import java.util.Collections;

public abstract class AbstractDataBean<T extends AbstractConfigBean2> implements ImportDataBean
{
    protected final T configBean;

    protected AbstractDataBean(T configBean)
    {
        this.configBean = configBean;
    }

    public T getConfigBean()
    {
        return configBean;
    }

    @Override
    public Collection<ExternalAttachment> getAttachmentsForIssue(ExternalIssue externalIssue, ImportLogger importLogger)
    {
        return Collections.emptyList();
    }

    @Override
    public String getReturnLinks()
    {
        return null;
    }
}
