/*
 * Bulk operation that is offered only when the plugin with PLUGIN_KEY is enabled and its major
 * version is 3 or higher; perform itself does nothing. canPerform reads the plugin's version, and
 * any error while checking is logged and treated as not available.
 */
package com.soldara.raven.bulk;

import com.atlassian.jira.bulkedit.operation.AbstractBulkOperation;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XporterExportBulkOperation extends AbstractBulkOperation {
	
	private static final Logger LOG = LoggerFactory.getLogger(XporterExportBulkOperation.class);
	
	public static String PLUGIN_KEY = "com.soldara.plugins.jiraxporter";

    public static final String NAME_KEY = "raven.bulk.operation.export.name";
	public static final String DESCRIPTION_KEY = "raven.bulk.operation.export.description";
	public static final String OPERATION_NAME = "BulkExportFilter";
	public static final String CANNOT_PERFORM_KEY = "raven.bulk.operation.export.cannotperform";

	@Override
	public boolean canPerform(BulkEditBean bulkEditBean, ApplicationUser remoteUser) {
		try {
			boolean canPerform = false;
			PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();
			
			if (pluginAccessor.isPluginEnabled(PLUGIN_KEY)) {
				Plugin plugin = pluginAccessor.getPlugin(PLUGIN_KEY);
				if (plugin != null) {
					final String version = plugin.getPluginInformation().getVersion();
					// The major version is the text before the first dot: "3.2.1" gives 3 and
					// passes, while "2.9" gives 2 and fails. A non-numeric first part makes
					// parseInt throw, which the catch below turns into false.
					String[] versionParts = version.split("\\.");
					if(versionParts != null && versionParts.length > 0) {
						final int majorVersion = Integer.parseInt(versionParts[0]);
						canPerform = majorVersion >= 3;
					}
				}
			}
			return canPerform;
		} catch (final Exception exception) {
			LOG.error("Error verifying Xporter plugin", exception);
			return false;
		}
	}

	@Override
	public String getCannotPerformMessageKey() {
		return CANNOT_PERFORM_KEY;
	}

	@Override
	public String getOperationName() {
		return OPERATION_NAME;
	}

	@Override
	public void perform(BulkEditBean bulkEditBean, ApplicationUser remoteUser) throws Exception {
		// Nothing to do
	}

	@Override
	public String getDescriptionKey() {
		return DESCRIPTION_KEY;
	}

	@Override
	public String getNameKey() {
		return NAME_KEY;
	}
}
