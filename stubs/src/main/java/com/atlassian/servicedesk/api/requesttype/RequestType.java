// Stand-in for the Jira Service Management API (com.atlassian.servicedesk).
package com.atlassian.servicedesk.api.requesttype;

/**
 * A type of request of a service desk.
 */
public interface RequestType {

    String getName();
}
