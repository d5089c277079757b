// Stand-in for the Jira host: where the launched host keeps attachments.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;

/**
 * Attachments go to {@code data/attachments} under the home directory, unless the application property
 * {@code jira.path.attachments} names another directory.
 */
public class InMemoryAttachmentPathManager implements AttachmentPathManager {

    public static final String ATTACHMENT_PATH = "jira.path.attachments";

    private final JiraHome jiraHome;
    private final ApplicationProperties applicationProperties;

    public InMemoryAttachmentPathManager(JiraHome jiraHome, ApplicationProperties applicationProperties) {
        this.jiraHome = jiraHome;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public String getAttachmentPath() {
        String path = applicationProperties.getString(ATTACHMENT_PATH);
        return path != null ? path : getDefaultAttachmentPath();
    }

    @Override
    public String getDefaultAttachmentPath() {
        return new File(new File(jiraHome.getHome(), "data"), "attachments").getPath();
    }
}
