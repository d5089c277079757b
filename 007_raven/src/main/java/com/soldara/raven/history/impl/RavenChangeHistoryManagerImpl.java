package com.soldara.raven.history.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.history.RavenChangeHistoryManager;
import com.soldara.raven.model.TestChange;
import com.soldara.raven.model.testversion.TestVersion;

import java.util.List;

import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Change groups go through Jira's ChangeLogUtils. The tie to a test version is a separate
 * TestChange row in Active Objects that points at the group's id.
 */
public class RavenChangeHistoryManagerImpl implements RavenChangeHistoryManager {

    private static final Logger LOG = LoggerFactory.getLogger(RavenChangeHistoryManagerImpl.class);

    private final ActiveObjects ao;

    public RavenChangeHistoryManagerImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void addChangeHistory(ApplicationUser user, Issue issue, List<ChangeItemBean> changeItems) {
        // The issue is passed as both the old and the new state, and false asks for no items
        // derived from comparing them, so only the given items are written.
        ChangeLogUtils.createChangeGroup(user, issue, issue, changeItems, false);
    }

    @Override
    public void addChangeItems(ApplicationUser user, Issue issue, Integer testVersionId, List<ChangeItemBean> changeItems) {
        GenericValue changeGroup = ChangeLogUtils.createChangeGroup(user, issue, issue, changeItems, false);
        // Only a written group has an id to tie to a version. With no version given, plain history
        // is all that is wanted.
        if (changeGroup == null || testVersionId == null) {
            return;
        }
        TestVersion testVersion = ao.get(TestVersion.class, testVersionId);
        // A missing version is logged and skipped rather than thrown, so the history change stays
        // written but untied.
        if (testVersion == null) {
            LOG.warn("Test version {} of issue {} not found; the change is not tied to a version", testVersionId, issue.getKey());
            return;
        }
        TestChange testChange = ao.create(TestChange.class);
        testChange.setIssueId(issue.getId());
        // The change group's row id is what links this one change to the version.
        testChange.setChangeId(changeGroup.getLong("id"));
        testChange.setTestVersion(testVersion);
        testChange.save();
    }

    @Override
    public void addChanges(ApplicationUser user, Issue issue, Integer testVersionId, List<ChangeItemBean> changeItems) {
        addChangeItems(user, issue, testVersionId, changeItems);
    }
}
