// Stand-in for the Jira host: in-memory licences of the host's applications.
package com.atlassian.jira.startup;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import io.atlassian.fugue.Option;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the application licences installed through it (none at the start) and the server id of this host, made
 * once from random letters and digits in the host's form of four groups of four.
 */
public class InMemoryJiraLicenseManager implements JiraLicenseManager {

    private static final String SERVER_ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final Map<ApplicationKey, LicenseDetails> licenses = new ConcurrentHashMap<>();
    private final String serverId;

    /**
     * Each instance makes a new id in this stub, while Jira keeps one stored server id.
     */
    public InMemoryJiraLicenseManager() {
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if (i > 0 && i % 4 == 0) {
                id.append('-');
            }
            id.append(SERVER_ID_CHARACTERS.charAt(random.nextInt(SERVER_ID_CHARACTERS.length())));
        }
        serverId = id.toString();
    }

    public void setLicense(ApplicationKey applicationKey, LicenseDetails licenseDetails) {
        licenses.put(applicationKey, licenseDetails);
    }

    @Override
    public Option<LicenseDetails> getLicense(ApplicationKey applicationKey) {
        return Option.option(licenses.get(applicationKey));
    }

    @Override
    public String getServerId() {
        return serverId;
    }
}
