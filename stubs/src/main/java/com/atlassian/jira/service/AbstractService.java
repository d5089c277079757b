// Stand-in for the Jira host API (com.atlassian.jira.service).
package com.atlassian.jira.service;

/**
 * Base of the services that the host runs on their schedule: the host creates the class with its
 * no-argument constructor and calls {@link #run()}.
 */
public abstract class AbstractService implements Runnable {

    @Override
    public abstract void run();
}
