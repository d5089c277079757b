// Stand-in for the Configuration Manager for Jira SPI (com.botronsoft.cmj).
package com.botronsoft.cmj.spi.configuration;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Collects the objects that exported data refers to, so that they are exported too.
 */
public interface ReferenceCollector {

    void collectUser(String userKey, ApplicationUser user);

    void collectFieldOption(String optionId, Option option);
}
