package com.soldara.raven.zephyrimport.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

import java.util.List;
import java.util.Map;

/**
 * Reads the Zephyr test steps of an issue and creates them as Raven test steps.
 */
@RavenComponent
public interface ZephyrStepService {

    /**
     * The Zephyr test steps of the issue, in their order.
     */
    List getSteps(long issueId);

    /**
     * Creates the given Zephyr steps as Raven steps of the issue.
     *
     * @return the Zephyr step id mapped to the id of the Raven step created from it
     */
    Map<Integer, Integer> migrateSteps(List steps, Issue issue);
}
