package com.soldara.raven.service.impl;

import com.atlassian.jira.event.issue.IssueEvent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.IssueFieldChangeService;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the issue type change item of the event's change log. The Raven issue type reported is the one the
 * issue had before the change, whose data must be cleaned up.
 */
public class IssueFieldChangeServiceImpl implements IssueFieldChangeService {

    private static final Logger logger = LoggerFactory.getLogger(IssueFieldChangeServiceImpl.class);
    private static final String ISSUE_TYPE_FIELD = "issuetype";

    private final RavenIssueTypeService issueTypeService;

    public IssueFieldChangeServiceImpl(final RavenIssueTypeService issueTypeService) {
        this.issueTypeService = issueTypeService;
    }

    @Override
    public Optional<RavenIssueType> getChangedXrayIssueType(IssueEvent event) {
        // The old value is the previous type id. It yields a type only when that id is a Raven
        // issue type.
        return findPreviousIssueTypeId(event).flatMap(issueTypeService::safeFindIssueTypeDefById);
    }

    @Override
    public Optional<RavenIssueType> getChangedIssueType(IssueEvent event) {
        // Same result as getChangedXrayIssueType.
        return getChangedXrayIssueType(event);
    }

    /**
     * The id the issue type had before the event, when the event changed it.
     */
    private Optional<String> findPreviousIssueTypeId(IssueEvent event) {
        // An event that is null or has no change log gives no previous type.
        final GenericValue changeLog = event == null ? null : event.getChangeLog();
        if (changeLog == null) {
            return Optional.empty();
        }
        try {
            // Items whose old and new values are equal change nothing and are skipped. When
            // several items name the issue type, the first non-blank old value is used.
            return changeLog.getRelated("ChildChangeItem").stream()
                    .filter(item -> ISSUE_TYPE_FIELD.equalsIgnoreCase(item.getString("field")))
                    .filter(item -> !StringUtils.equals(item.getString("oldvalue"), item.getString("newvalue")))
                    .map(item -> item.getString("oldvalue"))
                    .filter(StringUtils::isNotBlank)
                    .findFirst();
        } catch (GenericEntityException e) {
            // A failed change-log read counts as no issue type change, so the event is handled as
            // if the type had stayed.
            logger.error("Error reading the issue type change of the change log", e);
            return Optional.empty();
        }
    }
}
