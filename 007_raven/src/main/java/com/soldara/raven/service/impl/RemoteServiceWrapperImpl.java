package com.soldara.raven.service.impl;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.plugin.link.applinks.RemoteResponse;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.service.RemoteServiceWrapper;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to the REST API of linked Jira instances through their application links: reads remote issues and
 * adds remote links back to local issues.
 */
public class RemoteServiceWrapperImpl implements RemoteServiceWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteServiceWrapperImpl.class);

    private static final int NOT_FOUND = 404;
    /**
     * Limits what every fetch returns to the fields toRemoteIssue reads.
     */
    private static final String ISSUE_FIELDS = "fields=summary,status,issuetype,resolution";

    private final ApplicationLinkService applicationLinkService;
    private final JiraBaseUrls jiraBaseUrls;
    private final ApplicationProperties applicationProperties;

    public RemoteServiceWrapperImpl(ApplicationLinkService applicationLinkService, JiraBaseUrls jiraBaseUrls,
                                    ApplicationProperties applicationProperties) {
        this.applicationLinkService = applicationLinkService;
        this.jiraBaseUrls = jiraBaseUrls;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public boolean isAvailable() {
        // True as soon as one Jira application link exists. Whether it can be reached is not
        // checked.
        return applicationLinkService.getApplicationLinks(JiraApplicationType.class).iterator().hasNext();
    }

    @Override
    public Optional<RemoteResponse<JSONObject>> sendRequest(ApplicationLink applicationLink, String remoteIssueKey, Issue issue,
                                                            String relationship, ApiVersion apiVersion)
            throws CredentialsRequiredException, ResponseException {
        if (applicationLink == null || StringUtils.isBlank(remoteIssueKey) || issue == null) {
            return Optional.empty();
        }
        // POSTs to <rpc url>/rest/api/<version>/issue/<remoteIssueKey>/remotelink on the linked
        // instance.
        String url = restUrl(applicationLink, apiVersion, "issue/" + remoteIssueKey + "/remotelink");
        String body;
        try {
            body = backLink(issue, relationship).toString();
        } catch (JSONException e) {
            // A failure while building the JSON is rethrown as ResponseException, so callers
            // handle a single failure type.
            throw new ResponseException("Cannot build the remote link of " + issue.getKey(), e);
        }
        RemoteResponse<JSONObject> response = execute(applicationLink, Request.MethodType.POST, url, body);
        // Null only when the request factory returned no response at all.
        if (response == null) {
            return Optional.empty();
        }
        // Unlike fetchRemoteIssue, a 404 here is an error too: every non-2xx status throws.
        if (!isSuccessful(response.getStatusCode())) {
            throw new ResponseException("Remote link to " + issue.getKey() + " not created on " + remoteIssueKey
                    + " at " + applicationLink.getName() + ": HTTP " + response.getStatusCode());
        }
        return Optional.of(response);
    }

    @Override
    public Optional<RemoteIssueLinkBean2> fetchRemoteIssue(ApplicationLink link, String api, ApiVersion apiVersion)
            throws CredentialsRequiredException, ResponseException {
        if (link == null || StringUtils.isBlank(api)) {
            return Optional.empty();
        }
        String url = restUrl(link, apiVersion, api);
        // Adds the field list to any existing query. For example, "issue/KEY-1?expand=names"
        // becomes "...issue/KEY-1?expand=names&fields=summary,status,issuetype,resolution".
        url = url + (url.contains("?") ? "&" : "?") + ISSUE_FIELDS;
        RemoteResponse<JSONObject> response = execute(link, Request.MethodType.GET, url, null);
        // A 404 means the remote issue does not exist. It gives empty, not an exception.
        if (response == null || response.getStatusCode() == NOT_FOUND) {
            return Optional.empty();
        }
        if (!isSuccessful(response.getStatusCode())) {
            throw new ResponseException("Remote issue " + api + " not read from " + link.getName()
                    + ": HTTP " + response.getStatusCode());
        }
        return toRemoteIssue(link, response.getEntity());
    }

    private RemoteResponse<JSONObject> execute(ApplicationLink link, Request.MethodType methodType, String url, String body)
            throws CredentialsRequiredException, ResponseException {
        LOG.debug("{} {} ({})", methodType, url, link.getName());
        // The authenticated factory signs the request as the link is configured. It may throw
        // CredentialsRequiredException when the current user has not authorised the link.
        ApplicationLinkRequest request = link.createAuthenticatedRequestFactory().createRequest(methodType, url);
        request.setHeader("Accept", "application/json");
        if (body != null) {
            request.setHeader("Content-Type", "application/json");
            request.setRequestBody(body);
        }
        return request.executeAndReturn(this::toRemoteResponse);
    }

    private RemoteResponse<JSONObject> toRemoteResponse(Response response) throws ResponseException {
        if (response == null) {
            return null;
        }
        String body = response.getResponseBodyAsString();
        JSONObject entity = new JSONObject();
        // A body that is empty or not a JSON object, such as an array or an HTML error page, gives
        // an empty entity so that the status code still reaches the caller. Only a body starting
        // with "{" that fails to parse throws.
        if (StringUtils.isNotBlank(body) && body.trim().startsWith("{")) {
            try {
                entity = new JSONObject(body);
            } catch (JSONException e) {
                throw new ResponseException("Unreadable answer (HTTP " + response.getStatusCode() + ")", e);
            }
        }
        return new RemoteResponse<>(entity, response.getStatusCode());
    }

    /**
     * The issue as the remote REST API returns it: id, key and the fields summary, status (with the colour of
     * its category), issue type and resolution.
     */
    private Optional<RemoteIssueLinkBean2> toRemoteIssue(ApplicationLink link, JSONObject json) {
        if (json == null) {
            return Optional.empty();
        }
        // A missing id reads as -1 and a missing key as null. Either makes the answer unusable, so
        // it gives empty.
        long issueId = json.optLong("id", -1L);
        String key = json.optString("key", null);
        if (issueId < 0 || key == null) {
            return Optional.empty();
        }
        JSONObject fields = json.optJSONObject("fields");
        String summary = null;
        String status = null;
        String statusColor = null;
        String iconUrl = null;
        String iconTitle = null;
        boolean resolved = false;
        if (fields != null) {
            summary = fields.optString("summary", null);
            JSONObject statusJson = fields.optJSONObject("status");
            if (statusJson != null) {
                status = statusJson.optString("name", null);
                JSONObject category = statusJson.optJSONObject("statusCategory");
                statusColor = category == null ? null : category.optString("colorName", null);
            }
            JSONObject issueType = fields.optJSONObject("issuetype");
            if (issueType != null) {
                iconUrl = issueType.optString("iconUrl", null);
                iconTitle = issueType.optString("name", null);
            }
            // An unresolved issue has a null resolution, which optJSONObject returns as null, so
            // only a resolution object counts as resolved.
            resolved = fields.optJSONObject("resolution") != null;
        }
        // A trailing slash on the display URL is dropped first. For example, "base/" with key
        // ABC-1 gives "base/browse/ABC-1".
        String url = trimSlash(String.valueOf(link.getDisplayUrl())) + "/browse/" + key;
        // Read straight from the remote Jira, there is no local link yet: the id is the remote issue id.
        return Optional.of(new RemoteIssueLinkBean2(issueId, issueId, key, summary, status, statusColor,
                iconUrl, iconTitle, key, url, resolved));
    }

    private JSONObject backLink(Issue issue, String relationship) throws JSONException {
        // The local browse URL also serves as the global id below, so posting twice for one local
        // issue gives the same global id on the remote side.
        String url = trimSlash(jiraBaseUrls.baseUrl()) + "/browse/" + issue.getKey();

        JSONObject application = new JSONObject();
        application.put("type", RemoteIssueLink.APPLICATION_TYPE_JIRA);
        // The application name is sent only when this instance has a non-blank title.
        String title = applicationProperties.getString("jira.title");
        if (StringUtils.isNotBlank(title)) {
            application.put("name", title);
        }

        JSONObject object = new JSONObject();
        object.put("url", url);
        object.put("title", issue.getKey());
        if (issue.getSummary() != null) {
            object.put("summary", issue.getSummary());
        }

        JSONObject link = new JSONObject();
        link.put("globalId", url);
        link.put("application", application);
        if (StringUtils.isNotBlank(relationship)) {
            link.put("relationship", relationship);
        }
        link.put("object", object);
        return link;
    }

    private static String restUrl(ApplicationLink link, ApiVersion apiVersion, String resource) {
        // For example, an rpc URL "base/", the version's string form v, and "/issue/10" give
        // "base/rest/api/v/issue/10". A leading slash on the resource and a trailing one on the
        // URL are removed so there is no double slash.
        return trimSlash(String.valueOf(link.getRpcUrl())) + "/rest/api/" + apiVersion + "/" + StringUtils.removeStart(resource, "/");
    }

    private static String trimSlash(String url) {
        // Null becomes "", and only one trailing slash is removed.
        return StringUtils.removeEnd(StringUtils.defaultString(url), "/");
    }

    private static boolean isSuccessful(int statusCode) {
        // Any 2xx status counts as success, e.g. 201 from creating a remote link.
        return statusCode >= 200 && statusCode < 300;
    }
}
