// Stand-in for the Atlassian Crowd API (com.atlassian.crowd).
package com.atlassian.crowd.embedded.api;

/**
 * A user of the directory.
 */
public interface User {
}
