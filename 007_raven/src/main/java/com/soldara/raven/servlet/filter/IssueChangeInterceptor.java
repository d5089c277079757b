/*
 * Watches PUT requests to the GreenHopper epics REST resource and reports changes to epic
 * membership. For URIs ending in /remove, it wraps the request, reads the JSON body's issue keys,
 * and resolves each key to its current epic through the epic link field. It then queues one
 * EpicLinkChangeEvent, which is published after the chain returns. For URIs ending in /add, the
 * epic id is resolved from the URI, but no event is queued, so nothing is published for adds. With
 * epic link tracking disabled, it only passes the request on. Failures before or after the chain
 * are logged through handleThrowable.
 */
package com.soldara.raven.servlet.filter;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.event.EpicLinkChangeEvent;
import com.soldara.raven.gh.GreenHopperIntegration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes {@link EpicLinkChangeEvent} for epics whose issues are removed through the GreenHopper epics REST resource.
 * The {@link HttpServletRequest} is wrapped so that its body can be read.
 */

@RavenComponent
public class IssueChangeInterceptor extends AbstractServletFilter {
    /**
     * Static and separate from the base class's per-instance logger; used for lookup warnings and
     * JSON debug output.
     */
    private static final Logger LOG = LoggerFactory.getLogger(IssueChangeInterceptor.class);

    // group 1 is epic key
    private static Pattern EPIC_KEY_PATTERN = Pattern.compile(".*/rest/greenhopper/1\\.0/epics/(.*?)/add");

    private final EventPublisher eventPublisher;
    private final IssueManager issueManager;
    private final GreenHopperIntegration greenHopperIntegration;
    private final RavenConfiguration config;


    public IssueChangeInterceptor(EventPublisher eventPublisher,
                                IssueManager issueManager,
                                GreenHopperIntegration greenHopperIntegration,
                                RavenConfiguration config) {
        this.eventPublisher = eventPublisher;
        this.issueManager = issueManager;
        this.greenHopperIntegration = greenHopperIntegration;
        this.config = config;
    }

    @Override
    protected void doHttpFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws IOException, ServletException {
        // Replaced by the wrapper only on the /remove path, and whichever object it holds is what
        // the chain receives.
        HttpServletRequest chainRequest = request;

        if (!config.isEpicLinkTrackingEnabled()) {
            // feature disabled: just pass the request on
            chain.doFilter(request, response);
            return;
        }


        boolean shouldBePublished = false;
        List<AbstractEvent> events = new ArrayList<>();

        try {
            // Try to extract epic ids (if any)

            final String uri = request.getRequestURI();
            // Only PUTs whose URI contains the epics path are inspected; everything else goes
            // straight to the chain.
            if ("PUT".equals(request.getMethod()) && uri.contains("/rest/greenhopper/1.0/epics/")) {
                if (uri.endsWith("/remove")) {
                    // Parse issue keys (JSON) from body
                    chainRequest = new ReadAndProxyRequestWrapper(request);
                    List<Long> epicsFromRequestBody = this.getEpicsFromRemoveRequest((ReadAndProxyRequestWrapper) chainRequest);
                    // Resolved before the chain runs, so the children still carry the epic link
                    // they are being removed from.
                    if (epicsFromRequestBody != null && !epicsFromRequestBody.isEmpty()) {
                        shouldBePublished = true;
                        events.add(new EpicLinkChangeEvent(epicsFromRequestBody));
                    }
                } else if (uri.endsWith("/add")) {
                    // Only sets the flag; the event list stays empty, so the check after the chain
                    // publishes nothing for adds.
                    final Long epicId = extractEpicIdFromUri(uri);

                    if (epicId != null) {
                        shouldBePublished = true;
                    }
                }
            }
        } catch (Throwable e) {
            handleThrowable(e);
        }

        // chain block
        chain.doFilter(chainRequest, response);

        // publish events once the chain has returned
        try {
            // Publishing needs both the flag and a non-empty list; only the /remove branch fills
            // the list.
            if (shouldBePublished && events != null && !events.isEmpty()) {
                for (AbstractEvent event : events) {
                    eventPublisher.publish(event);
                }
            }
        } catch (Throwable e) {
            handleThrowable(e);
        }
    }


    /**
     * @param childKey issue key as string
     * @return epic issue object if any
     */
    private Issue getEpicIssueFromChildKey(final String childKey) {
        // Null or blank keys give null. Keys are trimmed, and a lookup exception is logged as a
        // warning and treated as a missing issue.
        if (childKey == null) {
            return null;
        }
        String key = childKey.trim();
        if (key.isEmpty()) {
            // silently return
            return null;
        }
        Issue ghIssue = null;
        try {
            ghIssue = this.issueManager.getIssueObject(key);
        } catch (Exception e) {
            LOG.warn("{}: cannot access issue by key [{}]: ", this, key, e);
        }

        // An unknown key or an issue without an id yields no epic.
        if (ghIssue == null || ghIssue.getId() == null) {
            return null;
        }
        // greenhopper custom field for epic link
        final CustomField customField = this.greenHopperIntegration.getEpicLinkField();
        if (customField == null) {
            return null;
        }
        // epic of a child
        return (Issue) ghIssue.getCustomFieldValue(customField);
    }

    /**
     * A set merges children from the same epic: keys PROJ-1, PROJ-2 and PROJ-3 all in one epic
     * give a single id. A body that is not valid JSON, or one without "issueKeys", gives an empty
     * list.
     */
    private List<Long> getEpicsFromRemoveRequest(ReadAndProxyRequestWrapper request) {
        Set<Long> epicIds = new HashSet<>();
        try {
            // JSON, e.g.:  {"issueKeys":["PROJ-3","PROJ-2","PROJ-1"]}
            final String body = request.getBody();
            final JSONObject json = new JSONObject(body);
            final JSONArray issueKeys = json.optJSONArray("issueKeys");
            if (issueKeys != null) {
                int limit = issueKeys.length();
                // treat children as potentially from different epics
                for (int i = 0; i < limit; i++) {
                    // untrimmed, ignore missing issueKeys in the array
                    final Issue epic = getEpicIssueFromChildKey(issueKeys.optString(i, null));
                    if (epic != null) {
                        epicIds.add(epic.getId());
                    }
                }

            }
        } catch (JSONException e) {
            // silently return empty
            LOG.debug("{}: cannot parse JSON", this, e);
        }
        return new ArrayList<>(epicIds);
    }

    /**
     * Returns the id of the issue whose key is captured from the URI, or null when the pattern
     * does not match or no such issue exists.
     */
    private Long extractEpicIdFromUri(String url) {
        Matcher matcher = EPIC_KEY_PATTERN.matcher(url);
        if (matcher.find()) {
            String epicKey = matcher.group(1);
            if (epicKey != null) {
                Issue epicIssue = issueManager.getIssueObject(epicKey.trim());
                if (epicIssue != null) {
                    return epicIssue.getId();
                }
            }
        }

        return null;
    }

}
