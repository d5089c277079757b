package com.soldara.raven.service.impl;

import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.google.common.collect.Lists;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.service.EventHelperService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHelperServiceImpl implements EventHelperService {

    private static final Logger LOG = LoggerFactory.getLogger(EventHelperServiceImpl.class);

    private final IssueManager issueManager;

    private final AttachmentPathManager attachmentPathManager;

    private static final String FIX_VERSION_FIELD = "Fix Version";

    public EventHelperServiceImpl(IssueManager issueManager, AttachmentPathManager attachmentManager) {
        this.issueManager = issueManager;
        this.attachmentPathManager = attachmentManager;
    }

    /**
     * @param issue
     *            an execution issue
     * @param projectKey
     *            the desired project key
     * @return an optional string with the issue key that belongs to the given project
     *
     */
    @Override
    public Optional<String> findIssueKeyByProjectKey(Issue issue, String projectKey) {
        // Compares the text before the first "-" of each key to the project key, so a key with no
        // dash is compared as a whole. Returns the first match in the order given by
        // getAllIssueKeys.
        return issueManager.getAllIssueKeys(issue.getId()).stream()
                .filter(issueKey -> StringUtils.equals(issueKey.split("-")[0], projectKey)).findFirst();
    }

    /**
     * Moves the new attachment that has been created in the new cloned issue to follow the xray folder structure.
     *
     * @param stepId
     *            the step the attachment belongs to, used for logging
     * @param oldAttachment
     *            the previous attachment
     * @param newIssue
     *            the new cloned issue
     * @param oldIssueKey
     *            old issue from where the previous attachment belongs
     * @param newIssueKey
     *            the new issue key from where the new attachment belongs
     */
    @Override
    public void moveAttachment(Integer stepId, Attachment oldAttachment, Issue newIssue, String oldIssueKey, String newIssueKey) {
        try {
            // Failures only reach the log: an empty result logs the missing file and any exception
            // is caught, so the caller never learns the move failed.
            RavenAttachmentUtils.moveAttachmentToNewIssue(oldAttachment, newIssue,
                            oldIssueKey, newIssueKey, attachmentPathManager)
                    .ifEmpty(() -> LOG.error("File not found for issue {} and step {}", newIssue.getKey(), stepId));
        } catch (Exception e) {
            LOG.error("Error moving attachment file", e);
        }
    }

    @Override
    public boolean hasFixVersionChanged(IssueEvent issueEvent) {
        try {
            GenericValue changeLog = issueEvent.getChangeLog();
            // Events with no change log, such as creations, count as unchanged.
            if (changeLog == null)
                return false;

            // Only the first Fix Version change item is checked, so other Fix Version items in the
            // same change log are ignored.
            GenericValue fixVersion = changeLog.getRelated("ChildChangeItem").stream()
                    .filter(it -> FIX_VERSION_FIELD.equals(it.getString("field"))).findFirst().orElse(null);
            if (fixVersion == null)
                return false;

            // A case-only difference in the version text does not count as a change.
            return !StringUtils.equalsIgnoreCase(fixVersion.getString("oldstring"), fixVersion.getString("newstring"));
        } catch (GenericEntityException gee) {
            LOG.error("Error checking ChangeLog for Fix Version changes: ", gee);
            // A failed change-log read is treated as "no change" rather than passed on to the
            // caller.
            return false;
        }
    }

    @Override
    public Collection<String> getFixVersions(IssueEvent issueEvent) {
        // Only the right side of the pair, the old strings of removed items, is returned.
        return getChangeLogValues(issueEvent, FIX_VERSION_FIELD).getRight();
    }

    @Override
    public Collection<String> getTestEnvironments(IssueEvent issueEvent) {
        CustomField testEnvironmentsCustomField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
        // When the Test Environments field cannot be found, nothing has changed for it, so the
        // result is empty.
        if (testEnvironmentsCustomField == null) return Collections.emptyList();
        // Change items are matched by the field's display name, the same way Fix Version is
        // matched by its name.
        return getChangeLogValues(issueEvent, testEnvironmentsCustomField.getFieldName()).getRight();
    }

    //returns a pair of lists, the first one with the newstring of added items and the second one with the oldstring of removed items
    private Pair<Collection<String>, Collection<String>> getChangeLogValues(IssueEvent issueEvent, String field) {
        try {
            GenericValue changeLog = issueEvent.getChangeLog();
            if (changeLog == null) return new ImmutablePair(Lists.newArrayList(), Lists.newArrayList());

            List<GenericValue> changeItems = changeLog.getRelated("ChildChangeItem").stream()
                    .filter(it -> field.equals(it.getString("field"))).collect(Collectors.toList());

            List<String> newValues = Lists.newArrayList();
            List<String> oldValues = Lists.newArrayList();

            changeItems.forEach(changeItem -> {
                // An item with no old string counts as an addition; every other item, replacements
                // included, is recorded only under its old string.
                if (changeItem.get("oldstring") == null) newValues.add((String)changeItem.get("newstring"));
                else oldValues.add((String)changeItem.get("oldstring"));
            });

            return new ImmutablePair(newValues, oldValues);
        } catch (GenericEntityException gee) {
            LOG.error("Error checking ChangeLog changes: ", gee);
        }

        // Reached only after a GenericEntityException; the caller gets empty lists, the same as
        // for an event with no change log.
        return new ImmutablePair(Lists.newArrayList(), Lists.newArrayList());
    }

}
