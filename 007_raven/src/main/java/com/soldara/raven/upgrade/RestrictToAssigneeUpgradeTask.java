/*
 * Upgrade task that switches the restrict-to-assignee configuration option off when the test run
 * manager reports runs restricted to an assignee, and otherwise leaves the option as it is; it
 * reports a fixed build number and description and returns no messages.
 */
package com.soldara.raven.upgrade;

import com.atlassian.sal.api.message.Message;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.service.TestRunManager;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class RestrictToAssigneeUpgradeTask implements XrayPluginUpgradeTask {
	
	private static final Logger logger = LoggerFactory.getLogger(RestrictToAssigneeUpgradeTask.class);
	private RavenConfiguration configuration = null;
	private TestRunManager testRunManager = null;
	/**
	 * Leaves both dependencies null; a working instance needs the two-argument constructor.
	 */
	private RestrictToAssigneeUpgradeTask() {}
	
	public RestrictToAssigneeUpgradeTask(RavenConfiguration _configuration, TestRunManager _testRunManager) {
		this.configuration= _configuration;
		this.testRunManager = _testRunManager;
	}
	
    @Override
    public int getBuildNumber()
    {
        return 2003001009;
    }

    @Override
    public String getShortDescription()
    {
        return "Restrict test execution to assignee configuration upgrade.";
    }

	@Override
	public Collection<Message> doUpgrade() throws Exception {
		logger.info("Upgrade task started: Upgrade restrict to user assignee configuration option."); 
		if(testRunManager.hasAssigneeRestrictedRuns()) {
			configuration.setRestrictToAssignee(false);
		}
		// Null rather than an empty collection, so no messages are reported.
		return null;
	}

}
