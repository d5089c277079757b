// Stand-in for the Atlassian SAL API (com.atlassian.sal).
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

/**
 * One upgrade step of a plug-in, run once when its build number is above the stored one.
 */
public interface PluginUpgradeTask {

    int getBuildNumber();

    String getShortDescription();

    Collection<Message> doUpgrade() throws Exception;

    String getPluginKey();
}
