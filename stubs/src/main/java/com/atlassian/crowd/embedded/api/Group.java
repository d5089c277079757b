// Stand-in for the Atlassian Crowd API (com.atlassian.crowd).
package com.atlassian.crowd.embedded.api;

/**
 * A group of users.
 */
public interface Group {

    String getName();
}
