// Stand-in for the Jira Software (GreenHopper) API (com.atlassian.greenhopper).
package com.atlassian.greenhopper.service.sprint;

/**
 * A sprint of a board.
 */
public interface Sprint {

    Long getId();

    String getName();
}
