// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.external.beans).
package com.atlassian.jira.plugins.importer.external.beans;

import java.io.File;
import java.util.Date;

public class ExternalAttachment
{
    private final String name;
    private final File attachment;
    private final Date created;

    public ExternalAttachment(String name, File attachment, Date created)
    {
        this.name = name;
        this.attachment = attachment;
        this.created = created;
    }

    public String getName()
    {
        return name;
    }

    public File getAttachment()
    {
        return attachment;
    }

    public Date getCreated()
    {
        return created;
    }
}
