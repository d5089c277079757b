// Stand-in for the Configuration Manager for Jira SPI (com.botronsoft.cmj).
package com.botronsoft.cmj.spi.configuration;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Optional;

/**
 * Finds on the target instance the objects that exported data refers to.
 */
public interface ReferenceLookup {

    Optional<ApplicationUser> lookupUser(String userKey);

    Optional<Option> lookupFieldOption(String optionId);

    Optional<Project> lookupProject(String projectId);
}
