// Stand-in for the Jira host API (com.atlassian.jira.issue.label).
package com.atlassian.jira.issue.label;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Set;

/**
 * Reads labels of issues and labels fields.
 */
public interface LabelManager {

    Set<Label> getLabels(Long issueId, Long customFieldId);

    Set<Label> setLabels(ApplicationUser user, Long issueId, Long customFieldId, Set<String> labels,
            boolean sendNotification, boolean causeChangeNotification);

    Set<String> getSuggestedLabels(ApplicationUser user, Long issueId, Long customFieldId, String token);

    Set<String> getSuggestedLabels(ApplicationUser user, Long issueId, String token);
}
