// Stand-in for the Jira host: the home directory of the launched host.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.util.JiraHome;

import java.io.File;

/**
 * The host's home directory: the system property {@code raven.home}, else {@code raven-home} in the temporary
 * directory. Attachments to import are read from {@code import/attachments} under it.
 */
public class InMemoryJiraHome implements JiraHome {

    public static final String HOME_PROPERTY = "raven.home";

    private final File home;

    public InMemoryJiraHome() {
        home = new File(System.getProperty(HOME_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "raven-home").getPath()))
                .getAbsoluteFile();
    }

    @Override
    public File getHome() {
        return home;
    }

    @Override
    public String getHomePath() {
        return home.getPath();
    }

    @Override
    public File getImportAttachmentsDirectory() {
        return new File(new File(home, "import"), "attachments");
    }
}
