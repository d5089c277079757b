// Stand-in for the Jira Importers plug-in: the importer configuration files of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.plugins.importer.imports.importer.AbstractConfigBean2;
import com.atlassian.jira.plugins.importer.web.AbstractSetupPage;
import com.atlassian.jira.plugins.importer.web.ConfigFileHandler;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * The stand-in host reads no saved importer configuration: a setup without a configuration file goes on with the
 * settings made on the wizard's pages, one with a file attached is refused on the page's {@code configFile} field.
 */
public class InMemoryConfigFileHandler implements ConfigFileHandler {

    static final String CONFIG_FILE = "configFile";

    @Override
    public boolean populateFromConfigFile(AbstractSetupPage setupPage, AbstractConfigBean2 configBean) {
        return !isConfigFileAttached(setupPage);
    }

    @Override
    public void verifyConfigFileParam(AbstractSetupPage setupPage) {
        if (isConfigFileAttached(setupPage)) {
            setupPage.addError(CONFIG_FILE, "Configuration files are not read by this host: set the import up on the wizard's pages");
        }
    }

    private static boolean isConfigFileAttached(AbstractSetupPage setupPage) {
        MultiPartRequestWrapper multipart = setupPage.getMultipart();
        return multipart != null && multipart.getFile(CONFIG_FILE) != null;
    }
}
