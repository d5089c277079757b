package com.soldara.raven;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.imports.project.ao.handler.PluggableImportAoEntityHandler;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.startup.Launcher;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.util.PluginUtil;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the plug-in on the stand-in host from its descriptor, as the start command does (needs the PostgreSQL
 * of .ci/run): the setup leaves the plug-in enabled with its issue types, link types and custom fields in the
 * host, and a licence-checked REST resource answers with the licence refusal.
 */
public class RavenStartTest {

    @Test
    public void startsFromItsDescriptorAndServesBehindTheLicenceCheck() throws Exception {
        // A launcher of its own, not a rule's host; it is stopped in finally so a later start is
        // not blocked by this one.
        Launcher launcher = new Launcher();
        try {
            launcher.start();
            assertEquals(PluginUtil.PLUGIN_KEY, launcher.getKey());
            assertTrue("the plug-in is enabled", launcher.isEnabled());

            assertTrue("the setup handler is declared", launcher.getContext().containsBean("ravenSetupHandler"));
            Set<String> issueTypes = ComponentAccessor.getComponent(IssueTypeManager.class).getIssueTypes().stream()
                    .map(IssueType::getName).collect(Collectors.toSet());
            // Every issue type and custom field that the enums declare must be in the host after
            // the setup.
            for (RavenIssueType type : RavenIssueType.values()) {
                assertTrue("issue type " + type.getName(), issueTypes.contains(type.getName()));
            }
            assertFalse("link types", ComponentAccessor.getComponent(IssueLinkTypeManager.class).getIssueLinkTypes().isEmpty());
            CustomFieldManager customFields = ComponentAccessor.getComponent(CustomFieldManager.class);
            for (CustomFieldKey key : CustomFieldKey.values()) {
                assertFalse("custom field " + key.getName(), customFields.getCustomFieldObjectsByName(key.getName()).isEmpty());
            }

            int port = launcher.serve(0);
            HttpURLConnection call = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                    + "/rest/raven/1.0/testplan/TP-1/testexec/columns").openConnection();
            assertEquals(401, call.getResponseCode());
            try (InputStream body = call.getErrorStream()) {
                assertEquals("No license is installed for Raven.", new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            launcher.stop();
        }
    }

    @Test
    public void startsOnADatabaseWithoutTheConnectionProviderRowTheSetupMakes() throws Exception {
        // a fresh database: the row that lends the entity manager to the project import handlers comes with the setup
        try (Connection db = DriverManager.getConnection(System.getProperty("raven.db.url"),
                System.getProperty("raven.db.user"), System.getProperty("raven.db.password"))) {
            // Empties the table before the start, so the start itself must create the row again;
            // the table name is quoted because it is upper-case in PostgreSQL. The raven.db.url,
            // raven.db.user and raven.db.password system properties must be set.
            db.createStatement().executeUpdate("DELETE FROM \"AO_RAVEN_DB_PROVIDER\"");
        }
        Launcher launcher = new Launcher();
        try {
            launcher.start();
            assertTrue("the plug-in is enabled", launcher.isEnabled());
            // The project import handlers are registered only once the entity manager is available
            // to them.
            assertFalse("the project import handlers", launcher.getContext().getBeansOfType(PluggableImportAoEntityHandler.class).isEmpty());
        } finally {
            launcher.stop();
        }
    }
}
