/*
 * Registers an export entry among Jira's bulk operations. The entry is offered only when the
 * plugin with key PLUGIN_KEY is enabled, present and at major version 3 or above. Jira reads the
 * operation name and the name, description and cannot-perform message keys through the getters.
 * perform does no work and getNumberOfTasks reports zero, so no bulk processing happens in this
 * class.
 */
package com.soldara.raven.bulk;

import com.atlassian.jira.bulkedit.operation.BulkOperationException;
import com.atlassian.jira.bulkedit.operation.ProgressAwareBulkOperation;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.atlassian.plugin.Plugin;
import com.soldara.raven.RavenComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class RavenBulkOperationExport implements ProgressAwareBulkOperation {
    private static final Logger LOGGER = LoggerFactory.getLogger(RavenBulkOperationExport.class);

    /**
     * This field is not final, so assigning it anywhere changes which plugin canPerform checks.
     */
    public static String PLUGIN_KEY = "com.soldara.plugins.jiraxporter";
    public static final String NAME_KEY = "raven.bulk.operation.export.name";
    public static final String DESCRIPTION_KEY = "raven.bulk.operation.export.description";
    public static final String OPERATION_NAME = "BulkExportFilter";
    public static final String CANNOT_PERFORM_KEY = "raven.bulk.operation.export.cannotperform";

    @Override
    public boolean canPerform(BulkEditBean bulkEditBean, ApplicationUser remoteUser) {
        try {
            if (!ComponentAccessor.getPluginAccessor().isPluginEnabled(PLUGIN_KEY)) {
                return false;
            }
            Plugin plugin = ComponentAccessor.getPluginAccessor().getPlugin(PLUGIN_KEY);
            if(plugin == null){
                return false;
            }
            // Only the first dot-separated part of the version decides. For "3.2.1" the split
            // gives {"3","2","1"} and 3 >= 3 returns true, while "2.9" gives 2 and returns false.
            // A non-numeric first part, or an empty version, makes parseInt throw, and the catch
            // turns that into false.
            String [] version = plugin.getPluginInformation().getVersion().split("\\.");
            if(version.length > 0 && Integer.parseInt(version[0]) >= 3) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LOGGER.error("Error verifying Xporter plugin", e);
            return false;
        }
    }

    @Override
    public void perform(BulkEditBean bulkEditBean, ApplicationUser remoteUser, Context context) throws BulkOperationException {
        // do nothing
    }

    @Override
    public int getNumberOfTasks(BulkEditBean bulkEditBean) {
        // Reports no tasks, in line with perform doing nothing.
        return 0;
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
    public String getDescriptionKey() {
        return DESCRIPTION_KEY;
    }

    @Override
    public String getNameKey() {
        return NAME_KEY;
    }
}
