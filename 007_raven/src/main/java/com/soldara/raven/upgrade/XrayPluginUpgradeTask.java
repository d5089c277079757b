package com.soldara.raven.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

/**
 * An upgrade step of Raven's data, run once by an upgrader when the stored build number is below its own.
 */
public interface XrayPluginUpgradeTask
{
    /**
     * The build the step brings the data to; it is compared with the stored build.
     */
    int getBuildNumber();

    String getShortDescription();

    /**
     * Runs the step; the messages of its failures, empty or null when it succeeded.
     */
    Collection<Message> doUpgrade() throws Exception;
}
