package com.soldara.raven.service;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.link.applinks.RemoteResponse;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.net.ResponseException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;

import java.util.Optional;

/**
 * Sends requests over application links to remote issue services.
 */
@RavenComponent
public interface RemoteServiceWrapper {

    /**
     * Whether the host has a link to another Jira through which remote issues can be reached.
     */
    boolean isAvailable();

    /**
     * toString returns the version string sent, so the enum name differs from the wire value.
     */
    enum ApiVersion {
        /**
         * Wire value "2.0alpha1".
         */
        VERSION_2_0alpha1("2.0alpha1"),
        VERSION_2("2"),
        /**
         * VERSION_1 maps to "1.0", not "1".
         */
        VERSION_1("1.0");

        private final String version;

        ApiVersion(String version) {
            this.version = version;
        }

        @Override
        public String toString() {
            return version;
        }
    }

    /**
     * Adds, on the remote issue named by remoteIssueKey, a remote link back to the local issue with the given
     * relationship. Empty Optional when no response is returned; credential and response failures are thrown.
     */
    Optional<RemoteResponse<JSONObject>> sendRequest(ApplicationLink applicationLink, String remoteIssueKey, Issue issue, String relationship, ApiVersion apiVersion)
            throws CredentialsRequiredException, ResponseException;

    /**
     * Reads a remote issue; api is the REST resource below rest/api/{apiVersion}/ of the linked application
     * (for example "issue/KEY-1"). Empty Optional when no remote issue is obtained.
     */
    Optional<RemoteIssueLinkBean2> fetchRemoteIssue(ApplicationLink link, String api, RemoteServiceWrapper.ApiVersion apiVersion)
            throws CredentialsRequiredException, ResponseException;
}
