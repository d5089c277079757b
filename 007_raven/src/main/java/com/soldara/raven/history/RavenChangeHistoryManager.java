package com.soldara.raven.history;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.CustomFieldKey;

import java.util.List;

/**
 * Writes history items of Xray fields to an issue's change history; items of a test definition
 * are also tied to the test version they changed.
 */
@RavenComponent
public interface RavenChangeHistoryManager {

    /**
     * The fields of a test's definition, whose changes are shown per test version.
     */
    String[] a = {
            CustomFieldKey.TEST_TYPE.getFieldName(),
            CustomFieldKey.MANUAL_TEST_STEPS.getLabel(),
            CustomFieldKey.TEST_STEPS.getFieldName(),
            CustomFieldKey.TEST_PATH.getFieldName()
    };

    /**
     * Writes the items as one change of the issue, made by the given user. The change is tied to
     * no test version, whatever fields the items name.
     */
    void addChangeHistory(ApplicationUser user, Issue issue, List<ChangeItemBean> changeItems);

    /**
     * Writes the items as one change and ties it to the test version, when one is given.
     */
    void addChangeItems(ApplicationUser user, Issue issue, Integer testVersionId, List<ChangeItemBean> changeItems);

    /**
     * Same as addChangeItems.
     */
    void addChanges(ApplicationUser user, Issue issue, Integer testVersionId, List<ChangeItemBean> changeItems);
}
