/*
 * Watches HTTP requests that create or remove Jira issue links or change an issue's Epic Link, and
 * publishes matching events through the EventPublisher. doHttpFilter picks a mode from the HTTP
 * method, the URI ending and the content type. Some events are built before the chain runs, from
 * form parameters or from links that still exist. REST JSON bodies and multipart edit forms are
 * wrapped on the request side, and quick-create replies on the response side, so their bytes can
 * be read after the chain. Issues are resolved from numeric ids or keys through IssueManager, and
 * link types by their inward or outward text.
 */
package com.soldara.raven.servlet.filter;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.event.EpicLinkChangeEvent;
import com.soldara.raven.event.IssueLinkCreatedEvent;
import com.soldara.raven.event.IssueLinkDeletedEvent;
import com.soldara.raven.gh.GreenHopperIntegration;
import com.soldara.raven.util.ClassUtil;
import com.soldara.raven.util.MiscUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-request state lives only in the local variables of doHttpFilter; fields hold the injected
 * managers and immutable patterns.
 */
public class IssueLinksInterceptor extends AbstractServletFilter
{
    private static final Logger LOG = LoggerFactory.getLogger(IssueLinksInterceptor.class);

    /**
     * Group 1 is the boundary token: 1 to 70 allowed characters, the last one not a space. For
     * "multipart/form-data; boundary=----x9" it yields "----x9". At least one whitespace character
     * must follow the semicolon.
     */
    private static final Pattern MULTIPART_FORM_DATA = Pattern.compile("multipart/form-data;\\s+boundary=([\\w\\.,:?'()/\\-+= ]{0,69}[\\w\\.,:?'()/\\-+=])", Pattern.CASE_INSENSITIVE);
    /**
     * Any run of CR and LF counts as one break, so the blank line between a part's headers and its
     * value disappears from the split result.
     */
    private static final Pattern CR_LF = Pattern.compile("[\\r\\n]+");
    /**
     * Only matched against the first line of a trimmed part, which identifies parts that carry
     * form fields.
     */
    private static final Pattern CONTENT_FORM_DATA = Pattern.compile("Content-Disposition:\\s+form-data;", Pattern.CASE_INSENSITIVE);
    /**
     * Names are limited to word characters and hyphens, which covers custom field ids of the
     * customfield_ form as well as the hyphenated issuelinks names.
     */
    private static final Pattern PARAM_NAME = Pattern.compile("name=\"([\\w\\-]+)\"");
    /**
     * Only these part names, plus the epic field id passed at parse time, are kept from a
     * multipart body; all other fields are dropped.
     */
    private static final Set<String> MULTIPART_PARAMS = ImmutableSet.of("id", "issuelinks", "issuelinks-linktype", "issuelinks-issues");
    /**
     * Anchored at the start and ended by end or ';', so "application/json; charset=UTF-8" matches
     * while "application/json-patch+json" does not.
     */
    private static final Pattern APPLICATION_JSON = Pattern.compile("^application/json(?:$|;)", Pattern.CASE_INSENSITIVE);

    private final IssueLinkTypeManager issueLinkTypeManager;
    private final IssueLinkManager linkManager;
    private final IssueManager issueManager;
    private final EventPublisher eventPublisher;
    private final GreenHopperIntegration agileIntegration;
    private final RavenConfiguration config;
    private final CustomFieldManager customfieldManager;

    // limit capturing of request/response streams to 10MB
    private final int MAX_STREAM_CAPTURE_LEN = 10 * 1024 * 1024;
    // initial capture buffer of 2 KB
    private final int INIT_STREAM_BUFFER_LEN = 2 * 1024;


    /**
     * customfieldManager is used only by hasEpicLinkChanges to find the field by name; the other
     * epic lookups go through agileIntegration.
     */
    public IssueLinksInterceptor(IssueLinkTypeManager issueLinkTypeManager, IssueLinkManager linkManager, IssueManager issueManager, EventPublisher eventPublisher, GreenHopperIntegration agileIntegration, RavenConfiguration config, CustomFieldManager customfieldManager)
    {
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.linkManager = linkManager;
        this.issueManager = issueManager;
        this.eventPublisher = eventPublisher;
        this.agileIntegration = agileIntegration;
        this.config = config;
        this.customfieldManager = customfieldManager;
    }

    /**
     * Works in two phases around chain.doFilter. Before the chain it selects a mode and builds
     * events that need the current state or plain form parameters. After the chain it parses
     * captured bodies and then publishes, but only if the first phase reached its end without
     * throwing.
     */
    @Override
    protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        // Replaced only in the quick-create case, where the reply body holds the new issue's id.
        HttpServletResponse responseToPass = response;

        // modes of operation:
        boolean restCreate = false;     // result of REST request /issueLink
        boolean jspaMultipart = false;  // result of multipart/form-data JSPA requests
        boolean quickCreate = false;    // result of QuickCreateIssue.jspa requests

        // parsed from multipart request stream
        String multipartBoundary = null;

        // events to publish
        List<AbstractEvent> events = null;

        // prevent calling handler if an error occurred in processing the request or events
        boolean handle = false;

        // exceptions processing the request or building the events will invalidate event list
        try{
            // Only POST and DELETE are examined; every other method passes through without events.
            final String method = request.getMethod();
            final String uri = request.getRequestURI();

            if ("POST".equals(method))
            {
                // The content type, possibly absent, is searched for a multipart boundary.
                final Matcher multi = MULTIPART_FORM_DATA.matcher(MiscUtils.nn(request.getContentType()));
                // A multipart POST is handled only for EditIssue and CommentAssignIssue; other
                // multipart posts produce no events.
                if (multi.find())
                {
                    if (uri.endsWith("/EditIssue.jspa") || uri.endsWith("/CommentAssignIssue.jspa"))
                    {
                        // combined form submissions
                        jspaMultipart = true;
                        // In the body every part delimiter is "--" followed by the boundary. For
                        // boundary "x9" the delimiter is "--x9", and the closing "--x9--" leaves a
                        // trailing "--" section that the parser ignores.
                        multipartBoundary = "--" + multi.group(1);

                        // cache the request stream and use a different request
                        request = new CapturingRequestWrapper(request, INIT_STREAM_BUFFER_LEN, MAX_STREAM_CAPTURE_LEN);
                    }
                }
                else
                {
                    // link dialogs
                    if (uri.endsWith("LinkJiraIssue.jspa") || uri.endsWith("LinkExistingIssue.jspa"))
                    {
                        // The dialogs send the link type text as "linkDesc", and the related
                        // issues as "issueKeys" or, if none of those resolve, "linkKey".
                        events = extractEventsFromJspaCreate(false, request, "id", "linkDesc", "issueKeys", "linkKey");
                    }
                    else if (uri.endsWith("DeleteLink.jspa"))
                    {
                        // Must run before the chain, while the link to be removed can still be
                        // looked up.
                        events = extractEventsFromJspaDelete(request);
                    }
                    else if (uri.endsWith("QuickEditIssue.jspa") || uri.endsWith("CommentAssignIssue.jspa"))
                    {
                        // singular form submission
                        events = extractEventsFromJspaCreate(false, request, "id", "issuelinks-linktype", "issuelinks-issues");
                    }
                    else if (uri.endsWith("IssueAction.jspa"))
                    {
                        // issue action submission, also checks epic link changes
                        events = extractEventsFromJspaCreate(true, request, "issueId", "issuelinks-linktype", "issuelinks-issues");
                    }
                    else
                    {
                        // The REST API's resource to create links
                        if (uri.endsWith("/issueLink") && APPLICATION_JSON.matcher(MiscUtils.nn(request.getContentType())).find())
                        {
                            // The body is copied while downstream code reads it, so it is parsed
                            // only in the second phase.
                            restCreate = true;

                            // cache the request stream and use a different request
                            request = new CapturingRequestWrapper(request, INIT_STREAM_BUFFER_LEN, MAX_STREAM_CAPTURE_LEN);
                        }
                        else if (uri.endsWith("QuickCreateIssue.jspa"))
                        {
                            // do we need to check epic change on creation
                            if (config.isEpicLinkSupportEnabled())
                                events = extractEpicLinkEventsFromJspaCreate(request);

                            // check if issue link being created
                            if (getLinkTypeAndDirection(request, "issuelinks-linktype") != null)
                            {
                                quickCreate = true;

                                // cache the response to extract newly created issue JSON to process
                                responseToPass = new CapturingResponseWrapper(response, INIT_STREAM_BUFFER_LEN, MAX_STREAM_CAPTURE_LEN);
                            }
                        }
                        else if (uri.endsWith("DeleteIssue.jspa"))
                        {
                            // if issue deletion, then all links are removed
                            events = extractEventsFromExistingLinks(request);
                        }
                    }
                }
            }
            else if ("DELETE".equals(method))
            {
                // REST remove link method
                events = extractEventsFromRestDelete(uri);
            }

            // Reached only if mode selection finished without throwing; otherwise the second phase
            // is skipped entirely.
            handle = true;
        } catch (Throwable ex) {
            // Errors here are handed to handleThrowable before the chain is invoked.
            handleThrowable(ex);
        }

        // The request may be a capturing wrapper, so downstream code consumes the body through it
        // and fills its buffer.
        chain.doFilter(request, responseToPass);

        // don't process events if an exception occured before filter chain
        if (handle) {
            // event processing phase that occurs *after* chain execution
            try {
                // REST - analyze the parsed JSON object from the request stream
                if (restCreate) {
                    // The cast holds because restCreate is set only where request was replaced by
                    // a CapturingRequestWrapper.
                    events = extractEventsFromRestCreate((CapturingRequestWrapper)request);
                } else if (jspaMultipart) {
                    // Same pairing: jspaMultipart is set only together with the request wrapper
                    // and multipartBoundary.
                    events = extractEventsFromJspaMultipart((CapturingRequestWrapper)request, multipartBoundary);
                } else if (quickCreate) {
                    // extract ID from JSON response and simulate the link creation events
                    List<AbstractEvent> responseEvents = extractEventsFromJspaCreateResponse(request, (CapturingResponseWrapper)responseToPass, false);

                    // join arrayList with links from inital request and response
                    if (responseEvents != null) {
                        if (events != null) {
                            // The earlier list may be the immutable empty list from
                            // extractEpicLinkEventsFromJspaCreate, where addAll would throw, so it
                            // is copied first.
                            events = new ArrayList<>(events);
                            events.addAll(responseEvents);
                        } else {
                            events = responseEvents;
                        }
                    }
                }

                if (events != null) {
                    // Events are published in the order they were built: epic events first, then
                    // link events.
                    for (AbstractEvent event: events) {
                        eventPublisher.publish(event);
                    }
                }
            } catch (Throwable ex) {
                // A failure here stops publishing of the remaining events but not the already
                // completed request.
                handleThrowable(ex);
            }
        }
    }

    /**
     * Emits one deleted event per inward and per outward link of the issue in "id", which must
     * resolve to exactly one issue.
     */
    private List<AbstractEvent> extractEventsFromExistingLinks(HttpServletRequest request) {
        long id = 0;
        try{
            id = getOneIssueFromParameter(request, "id");
            if (id <= 0)
                return null;

            Collection<IssueLink> in = linkManager.getInwardLinks(id);
            Collection<IssueLink> out = linkManager.getOutwardLinks(id);

            return Stream.concat(in.stream(), out.stream())
                    .map(link -> new IssueLinkDeletedEvent(link))
                    .collect(Collectors.toList());
        }catch (Exception e) {
            // Any lookup failure is logged and yields no events rather than a partial list.
            LOG.warn("Error getting current issue links for {}", id, e);
            return null;
        }
    }

    /**
     * Extracts issue link created events (and epic link change events), or null
     */
    private List<AbstractEvent> extractEventsFromJspaCreate(
            boolean isCreate,
            HttpServletRequest request,
            String handledIssueKey,
            String relatedPrefix,
            String... relatedKeys
            ) {
        // Several or no resolvable values give -1, so an ambiguous request produces no events.
        long id = getOneIssueFromParameter(request, handledIssueKey);
        if (id <= 0)
            return null;

        // Epic checking is on here; the quick-create reply path passes false.
        return extractEventsFromJspaCreateWithSourceId(request, id, relatedPrefix, relatedKeys, true, isCreate);
    }

    private List<AbstractEvent> extractEventsFromJspaCreateResponse(
            HttpServletRequest request,
            CapturingResponseWrapper resp,
            boolean isCreate) {
        try {
            // Decodes the captured bytes with the platform default charset.
            String content = new String(resp.getBytes());
            JSONObject json = new JSONObject(content);

            // The created issue is given by "id" or, failing that, by "key" inside
            // "createdIssueDetails".
            long id = getIssueFromJsonRef(json.optJSONObject("createdIssueDetails"));
            // Other non-positive ids are rejected by extractEventsFromJspaCreateWithSourceId.
            if (id == -1)
                return null;

            // Epic checking is off because the quick-create epic event was already built before
            // the chain.
            return extractEventsFromJspaCreateWithSourceId(request, id, "issuelinks-linktype", new String[] {"issuelinks-issues"}, false, isCreate);
        } catch (JSONException e) {
            LOG.warn("Cannot parse JSON from create issue response", e);
            return null;
        }
    }

    /**
     * Extract epic links events on issue creation
     * Gets the issue key from the Epic Link custom field
     * @param request http servlet request object
     * @return list of events
     */
    private List<AbstractEvent> extractEpicLinkEventsFromJspaCreate(HttpServletRequest request) {
        // Null when the epic field is missing or the value is not exactly one "key:" entry.
        String epicKey = getEpicLinkKey(request);

        if (epicKey != null) {
            Issue epic = issueManager.getIssueObject(epicKey);
            if (epic != null) {
                // The event names only the epic; on creation there is no earlier epic to report.
                return Lists.<AbstractEvent>newArrayList(new EpicLinkChangeEvent(epic.getId()));
            }
        }
        // Immutable; doHttpFilter copies it before appending reply events.
        return Collections.emptyList();
    }


    // check if the epic link key is different from the current editing issue epic key
    private boolean hasEpicLinkChanges(HttpServletRequest request, long issueId, boolean isCreate) {
        // Looked up before the enabled check; it is only read inside that branch.
        MutableIssue issue = issueManager.getIssueObject(issueId);

        if(config.isEpicLinkSupportEnabled()){
            // Found by display name; if several fields share it, the first returned is used.
            Optional<CustomField> epicField = customfieldManager.getCustomFieldObjectsByName("Epic Link").stream()
                    .findFirst();
            if(!epicField.isPresent()){
                return false;
            }

            // The rules below compare this current value, as an Optional<Issue>, with the
            // parameter submitted under the field's id.
            Optional<Issue> currentEpic = ClassUtil.safeCast((epicField.get().getValue(issue)), Issue.class);
            // No epic yet and a non-empty value submitted: an epic is being added.
            if(!currentEpic.isPresent() && StringUtils.isNotEmpty(request.getParameter(epicField.get().getId()))){
                return true;
            }
            // On create, an empty value counts as removal only if the field id appears in
            // fieldsToForcePresent; the check is a substring match.
            if(currentEpic.isPresent() && StringUtils.isEmpty(request.getParameter(epicField.get().getId()))
                    && isCreate && StringUtils.contains(request.getParameter("fieldsToForcePresent"), epicField.get().getId())){
                return true;
            }
            // On edit, an empty submitted value with an existing epic always means removal.
            if(currentEpic.isPresent() && StringUtils.isEmpty(request.getParameter(epicField.get().getId())) && !isCreate){
                return true;
            }
            // A submitted value whose key differs from the current epic key means the epic was
            // replaced.
            if(currentEpic.isPresent() && request.getParameter(epicField.get().getId()) != null
                    && !StringUtils.equals(StringUtils.removeStart(request.getParameter(epicField.get().getId()), "key:"), currentEpic.get().getKey())){
                // Example: submitted "key:ABC-2" with current epic ABC-1 gives "ABC-2" versus
                // "ABC-1", so true; resubmitting "key:ABC-1" gives false.
                return true;
            }
        }
        return false;
    }
    // shared extract logic once source ID of link has been parsed
    private List<AbstractEvent> extractEventsFromJspaCreateWithSourceId(
            HttpServletRequest request,
            long handledIssueId,
            String linkTypePrefix,
            String[] relatedKeys,
            boolean checkEpic,
            boolean isCreate
    ){
        // Guards the public entry from the reply path, where an id of 0 or below other than -1 can
        // arrive.
        if (handledIssueId <= 0)
            return null;

        List<AbstractEvent> events = new ArrayList<>();

        // extract epic links events
        if(checkEpic && hasEpicLinkChanges(request, handledIssueId, isCreate)){
            // Holds the new epic, the old epic, or both, as chosen by getAffectedEpicLinkIssueIds.
            List<Long> ids = getAffectedEpicLinkIssueIds(request, handledIssueId);

            if(ids != null && !ids.isEmpty()){
                events.add(new EpicLinkChangeEvent(ids));
            }
        }


        // Without exactly one recognised link type value only the epic events are returned.
        Pair<Long, Boolean> linkTypeAndDirection = getLinkTypeAndDirection(request, linkTypePrefix);
        if(null == linkTypeAndDirection) return events;

        long linkType = linkTypeAndDirection.first();
        // Outward means the handled issue is the source of each link; inward reverses the pair.
        boolean isOutward = linkTypeAndDirection.second();

        List<Long> relatedIssueIds = new ArrayList<>();
        // The first field that yields any issue wins; later fields are not read. For link dialogs
        // "issueKeys" is tried before "linkKey".
        for (String keyField: relatedKeys) {
            relatedIssueIds = getIssuesFromParameter(request, keyField);
            if (!relatedIssueIds.isEmpty())
                break;
        }

        if (relatedIssueIds.isEmpty())
            return events;

        for (Long relatedIssueId: relatedIssueIds) {
            long src = isOutward ? handledIssueId : relatedIssueId;
            long dest = isOutward ? relatedIssueId : handledIssueId;
            // Example: handled issue 10, related [20, 30], outward text matched: events 10→20 and
            // 10→30; inward text matched: 20→10 and 30→10.
            events.add(new IssueLinkCreatedEvent(linkType, src, dest));
        }

        return events;
    }

    private Pair<Long, Boolean> getLinkTypeAndDirection(HttpServletRequest request, String keyPrefix) {
        // Exactly one value is required; none or several give null.
        String[] linkVals = request.getParameterValues(keyPrefix);
        if (null != linkVals && 1 == linkVals.length) {
            return getLinkTypeAndDirection(linkVals[0]);
        }

        return null;
    }

    /**
     * Returns the first type in manager order whose outward text, then inward text, equals the
     * name. System types and types without a positive id are skipped. Null when nothing matches or
     * the name is empty.
     */
    private Pair<Long, Boolean> getLinkTypeAndDirection(String linkTypeName) {
        if (StringUtils.isNotEmpty(linkTypeName)) {
            for (IssueLinkType lt: issueLinkTypeManager.getIssueLinkTypes()) {
                Long ltId = lt.getId();

                // skip issue types not persisted to DB
                if (!lt.isSystemLinkType() && (null != ltId) && (ltId > 0))
                {
                    // Outward is tested first, so a type with identical inward and outward text
                    // always reads as outward.
                    if (linkTypeName.equals(lt.getOutward()))
                        return Pair.<Long, Boolean>of(ltId, true);
                    else if (linkTypeName.equals(lt.getInward()))
                        return Pair.<Long, Boolean>of(ltId, false);
                }
            }
        }
        return null;
    }

    // DeleteLink.jspa:
    //   parameters: linkType, id, sourceId, destId
    // Where id is the primary issue being operated on, and sourceId/destId are the secondary issue
    /**
     * Extracts issue link deleted events, or null
     */
    private List<AbstractEvent> extractEventsFromJspaDelete(HttpServletRequest request) {
        // linkType is the numeric type id here, not its text.
        long linkTypeNo = getOneLongFromParameter(request, "linkType");
        long mainIssueNo = getOneIssueFromParameter(request, "id");
        long sourceIssueNo = getOneIssueFromParameter(request, "sourceId");
        // The check below needs a positive link type and main issue and exactly one of sourceId
        // and destId; the XOR rejects both or neither.
        long destIssueNo = getOneIssueFromParameter(request, "destId");

        // do we have preconditions?
        if ((linkTypeNo <= 0) || (mainIssueNo <= 0) || !((sourceIssueNo > 0) ^ (destIssueNo > 0)))
            return null;

        // both of these issues have been parsed as longs
        if (sourceIssueNo > 0)
            destIssueNo = mainIssueNo;
        else if (destIssueNo > 0)
            sourceIssueNo = mainIssueNo;

        // finally look up the issue link, which may be null on exception
        IssueLink link = null;
        try {
            // Example: id=5 with sourceId=9 looks up link 9→5; id=5 with destId=9 looks up 5→9.
            link = linkManager.getIssueLink(sourceIssueNo, destIssueNo, linkTypeNo);
        } catch (Exception e) {
            // A failed lookup is logged and leaves link null, so no event is produced.
            LOG.warn("{}: cannot access issue link with (srcId, dstId, linkType) ({}, {}, {}): ",
                    this, sourceIssueNo, destIssueNo, linkTypeNo, e);
        }

        if (link != null)
            return Collections.<AbstractEvent>singletonList(new IssueLinkDeletedEvent(link));
        else
            return null;
    }

    /**
     * Scans all values and returns the first one above zero; empty values are skipped. Example:
     * ["", "0", "7"] gives 7. Returns -1 when none qualifies.
     */
    private long getOneLongFromParameter(HttpServletRequest request, String keyPrefix) {
        long result;

        String[] vals = request.getParameterValues(keyPrefix);
        if ((null != vals) && (vals.length > 0)) {
            // return the first positive value, if present
            for (String v: vals) {
                if ((null != v) && !v.isEmpty()) {
                    result = MiscUtils.lv(v, -1);
                    if (result > 0)
                        return result;
                }
            }
        }

        return -1;
    }

    private long getOneIssueFromParameter(HttpServletRequest request, String keyPrefix) {
        long result;

        // Duplicates are kept, so "5" submitted twice gives two entries and therefore -1.
        List<Long> issueNos = getIssuesFromParameter(request, keyPrefix);
        if (1 == issueNos.size())
        {
            result = issueNos.get(0);
        } else {
            result = -1;
        }

        return result;
    }

    // string-array based implementation
    private List<Long> getIssuesFromParameter(HttpServletRequest request, String keyPrefix) {
        // The immutable empty list stands for a missing parameter; callers only read it.
        List<Long> issueIds = Collections.emptyList();

        String[] vals = request.getParameterValues(keyPrefix);
        if ((null != vals) && (vals.length > 0)) {
            issueIds = getIssuesFromStrings(vals);
        }

        return issueIds;
    }

    /**
     * Each value is taken as a numeric id or, when it parses below zero, as an issue key. Positive
     * numbers are accepted without checking the issue exists, zero is dropped, and keys that don't
     * resolve are dropped.
     */
    private List<Long> getIssuesFromStrings(String[] vals) {
        List<Long> issueIds = new ArrayList<>();

        for (String v: vals) {
            if ((null != v) && !v.isEmpty()) {
                long numeric = MiscUtils.lv(v, -1);
                if (numeric < 0)
                    numeric = getIssueIdByKey(v);

                if (numeric > 0)
                    issueIds.add(numeric);
            }
        }

        // Sorted ascending, so link events follow id order rather than submission order.
        Collections.sort(issueIds);
        return issueIds;
    }

    /**
     * Returns -1 for a null or empty key, an unknown key, a failed lookup or an issue without an
     * id.
     */
    private long getIssueIdByKey(String key) {
        if ((null != key) && !key.isEmpty()) {
            Issue i = null;

            try {
                i = issueManager.getIssueObject(key);
            } catch (Exception e) {
                LOG.warn("{}: cannot access issue by key [{}]: ", this, key, e);
            }

            if (null == i)
                return -1;
            else
                return MiscUtils.nn(i.getId(), -1L);
        }

        return -1;
    }

    /**
     * Extract issue link deleted event from REST method to delete
     * @param uri request URI ending with the issue link id
     * @return one-event list or null
     */
    private List<AbstractEvent> extractEventsFromRestDelete(String uri) {
        // Example: ".../issueLink/10200" yields "10200"; a trailing slash leaves nothing after the
        // last '/', so no event.
        final int index = uri.lastIndexOf('/');
        if ((index >= 0) && (index < uri.length() -1)) {
            long id = MiscUtils.lv(uri.substring(index + 1), -1);
            if (id > 0) {
                // now look up the issue link, which may be null on exception
                IssueLink link = null;
                try {
                    link = linkManager.getIssueLink(id);
                } catch (Exception e) {
                    LOG.warn("{}: cannot access issue link by id [{}]: ", this, id, e);
                }

                if (link != null)
                    return Collections.<AbstractEvent>singletonList(new IssueLinkDeletedEvent(link));
            }
        }

        return null;
    }

    /**
     * Expects a body with "type", "inwardIssue" and "outwardIssue" objects. The inward issue
     * becomes the event source and the outward issue the destination. All three ids must be
     * positive or null is returned.
     */
    private List<AbstractEvent> extractEventsFromRestCreate(CapturingRequestWrapper req) {
        try {
            JSONObject json = new JSONObject(req.getString());

            // The type is given by id, or by a name that matches exactly one type.
            long linkTypeId = getLinkTypeFromJsonRef(json.optJSONObject("type"));
            long srcIssue = getIssueFromJsonRef(json.optJSONObject("inwardIssue"));
            long dstIssue = getIssueFromJsonRef(json.optJSONObject("outwardIssue"));

            if ((linkTypeId > 0) && (srcIssue > 0) && (dstIssue > 0)) {
                return Collections.<AbstractEvent>singletonList(new IssueLinkCreatedEvent(linkTypeId, srcIssue, dstIssue));
            }

        } catch (IOException e) {
            LOG.warn("{}: cannot read request content", this, e);
        } catch (JSONException e) {
            LOG.warn("{}: cannot parse JSON", this, e);
        }

        return null;
    }

    /**
     * "id" wins when present and not negative; otherwise "key" is resolved. An "id" of 0 is
     * returned as is and rejected by callers.
     */
    private long getIssueFromJsonRef(JSONObject ref) {
        if (null != ref) {
            long id = ref.optLong("id", -1);
            if (id < 0)
                id = getIssueIdByKey(ref.optString("key", null));

            return id;
        }

        return -1;
    }

    /**
     * A name is used only when exactly one link type carries it; an ambiguous or unknown name
     * leaves -1.
     */
    private long getLinkTypeFromJsonRef(JSONObject ref) {
        if (null != ref) {
            long id = ref.optLong("id", -1);
            if (id < 0) {
                String name = ref.optString("name", null);
                if (null != name) {
                    Collection<IssueLinkType> lts = issueLinkTypeManager.getIssueLinkTypesByName(name);
                    if ((null != lts) && (lts.size() == 1)) {
                        id = MiscUtils.nn(lts.iterator().next().getId(), -1L);
                    }
                }
            }

            return id;
        }

        return -1;
    }

    private List<AbstractEvent> extractEventsFromJspaMultipart(
            CapturingRequestWrapper request,
            String multipartBoundary) {
        // Passed to the parser so the epic field's part is kept alongside the link fields.
        final String epicId = this.agileIntegration.getEpicLinkId();

        // parse the form parameters from the multipart request stream
        Map<String, List<String>> params = null;
        try {
            params = extractMultipartParameters(request, multipartBoundary, epicId);
        } catch (IOException e) {
            LOG.warn("{}: cannot read request content", this, e);
            return null;
        }

        // The "id" field, read through MiscUtils.getSingleParameter, must give a positive id or
        // nothing is reported.
        long mainIssue = MiscUtils.lv(MiscUtils.getSingleParameter(params, "id"), -1);
        if (mainIssue <= 0)
            return null;

        // A missing or empty type name gives null, which later suppresses link events.
        Pair<Long, Boolean> linkTypeDirection = getLinkTypeAndDirection(MiscUtils.getSingleParameter(params, "issuelinks-linktype"));
        List<String> relatedIssues = params.get("issuelinks-issues");

        List<Long> relatedIds;
        if (relatedIssues == null) {
            relatedIds = Collections.emptyList();
        } else {
            // Related values may be ids or keys; they are resolved and sorted like form
            // parameters.
            relatedIds = getIssuesFromStrings(
                    relatedIssues.toArray(new String[relatedIssues.size()]));
        }

        // short circuit on overflow, only process link creation if overflow NOT occurred
        if (request.isOverflow()) {
            // Capacity 2 is enough since at most one epic event is added. The epic ids are read by
            // getAffectedEpicLinkIssueIds from request parameters, not from the map parsed above.
            List<AbstractEvent> ret = new ArrayList<>(2);

            if (config.isEpicLinkSupportEnabled()) {
                List<Long> ids = getAffectedEpicLinkIssueIds(request, mainIssue);
                if(ids != null && !ids.isEmpty()){
                    ret.add(new EpicLinkChangeEvent(ids));
                }
            }

            return ret;
        } else {
            // Room for one event per related issue plus an optional epic event.
            List<AbstractEvent> events = new ArrayList<>(relatedIds.size() + 1);

            if (config.isEpicLinkSupportEnabled()) {
                List<Long> ids = getAffectedEpicLinkIssueIds(request, mainIssue);
                if(ids != null && !ids.isEmpty()){
                    events.add(new EpicLinkChangeEvent(ids));
                }
            }

            // extract link events and exit
            if((linkTypeDirection != null) && !relatedIds.isEmpty()) {
                long linkType = linkTypeDirection.first();
                boolean isOutward = linkTypeDirection.second();

                for (Long relId: relatedIds) {
                    // Same direction rule as for form submissions: outward makes the main issue
                    // the source.
                    long src = isOutward ? mainIssue : relId;
                    long dst = isOutward ? relId : mainIssue;

                    events.add(new IssueLinkCreatedEvent(linkType, src, dst));
                }
            }
            return events;
        }
    }

    /**
     * Extract multipart parameters
     * @param request request
     * @param boundary boundary
     * @param epicId epic link field id
     * @return multi parameters map
     * @throws IOException
     */
    private Map<String, List<String>> extractMultipartParameters(CapturingRequestWrapper request, String boundary, String epicId) throws IOException {
        // LITERAL mode makes characters such as '+', '(' or '?' in the boundary match themselves
        // instead of acting as regex syntax.
        final Pattern boundaryPat = Pattern.compile(boundary, Pattern.LITERAL);

        Map<String, List<String>> params = new HashMap<String, List<String>>();

        // Reads the whole captured body; when capture stopped at the limit the text may be cut
        // short.
        String s = request.getString();
        // The preamble before the first delimiter and the "--" after the closing one become
        // sections without a Content-Disposition line and are skipped.
        String[] sections = boundaryPat.split(s);
        for (String section: sections) {
            // Trimming removes the line break after the delimiter so lines[0] is the part's first
            // header.
            String[] lines = CR_LF.split(section.trim());

            // do at least one line of content to parse
            if ((lines.length != 0) && CONTENT_FORM_DATA.matcher(lines[0]).find()) {
                final Matcher namePatter = PARAM_NAME.matcher(lines[0]);
                if (namePatter.find()) {
                    String name = namePatter.group(1);
                    if (MULTIPART_PARAMS.contains(name) || name.equals(epicId)) {
                        // A name can repeat, for example one "issuelinks-issues" part per selected
                        // issue, so values accumulate in order.
                        List<String> values = params.get(name);
                        if (null == values) {
                            values = new ArrayList<String>(3);
                            params.put(name, values);
                        }

                        // values will be in the last line for most parameters
                        String value = (lines.length > 1) ? lines[lines.length -1].trim() : "";
                        // Example: lines ["Content-Disposition: form-data; name=\"id\"", "10000"]
                        // give "10000". A part with only a header gives "", and a value spread
                        // over several lines keeps only its last line.
                        values.add(value);
                    }
                }
            }
        }

        return params;
    }

    /**
     * Extract epic key value from request epic link field
     * @param request http request object
     * @return epic key or null
     */
    private String getEpicLinkKey(HttpServletRequest request) {
        String epicKey = null;

        // With no epic field available the method returns null.
        CustomField epicField = agileIntegration.getEpicLinkField();
        if (epicField != null) {
            String[] params = request.getParameterValues(epicField.getId());

            if (params != null && params.length == 1) {
                // epic key is in format post api [key:<value>]
                String[] split = params[0].split("key:");
                // Example: "key:ABC-1" splits into ["", "ABC-1"], giving ABC-1; "ABC-1" without
                // prefix or a bare "key:" splits into one element, giving null.
                if (split.length == 2) {
                    epicKey = split[1];
                }
            }
        }
        return epicKey;
    }

    /**
     * Get affected epic link issues ids
     * @param request http request
     * @param id current issue id
     * @return list of ids
     */
    private List<Long> getAffectedEpicLinkIssueIds(HttpServletRequest request, long id) {
        // Returns [new epic] when an epic is added, [new, old] when one replaces another, [old]
        // when it is removed, and an empty list otherwise or on any failure.
        try {
            Issue issue = issueManager.getIssueObject(id);
            if (issue != null) {
                CustomField epicField = agileIntegration.getEpicLinkField();
                if (epicField != null) {
                    String[] params = request.getParameterValues(epicField.getId());
                    boolean empty = true;
                    // Only a single submitted value is inspected; none or several fall through to
                    // the removal check.
                    if (params != null && params.length == 1) {
                        empty = false;
                        /*
                        * Parameter is in format key:<epic key>
                        * */
                        String epicKey = null;
                        String[] split = params[0].split("key:");
                        if (split.length == 2) {
                            epicKey = split[1];
                            // An unknown epic key leaves empty false, so neither the add nor the
                            // removal branch reports anything.
                            Issue newEpic = issueManager.getIssueObject(epicKey);
                            if (newEpic != null) {
                                /* New Epic added on an existing issue */
                                Issue oldEpic = (Issue) issue.getCustomFieldValue(epicField);
                                String oldEpicKey = oldEpic != null ? oldEpic.getKey() : null;
                                if (oldEpicKey == null) {
                                    return Lists.newArrayList(newEpic.getId());
                                } else if (!StringUtils.equals(epicKey, oldEpicKey)) {
                                    /* A new Epic replaced another old Epic on the selected issue */
                                    return Lists.newArrayList(newEpic.getId(), oldEpic.getId());
                                }
                            }
                        } else {
                            // A value without the "key:" prefix is handled as clearing the epic.
                            empty = true;
                        }
                    }
                    if (empty) {
                        /* Remove epic on an existing issue */
                        Issue oldEpic = (Issue) issue.getCustomFieldValue(epicField);
                        String oldEpicKey = oldEpic != null ? oldEpic.getKey() : null;
                        // Removal is reported only if the issue currently has an epic with a
                        // non-empty key.
                        if (!StringUtils.isEmpty(oldEpicKey)) {
                            return Lists.newArrayList(oldEpic.getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a stored value that is not an Issue, is logged and yields the
            // empty list.
            LOG.error("{}: Can't determine of issue is an Epic", this, e);
        }
        // Also reached when the same epic is resubmitted unchanged.
        return Collections.emptyList();
    }
}
