// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.external.beans).
package com.atlassian.jira.plugins.importer.external.beans;

import java.util.Date;

public class ExternalComment
{
    private final String body;
    private final String author;
    private final Date created;

    public ExternalComment(String body, String author, Date created)
    {
        this.body = body;
        this.author = author;
        this.created = created;
    }

    public String getBody()
    {
        return body;
    }

    public String getAuthor()
    {
        return author;
    }

    public Date getCreated()
    {
        return created;
    }
}
