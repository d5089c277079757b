// Stand-in for the Jira host: adding labels to issues.
package com.atlassian.jira.startup;

import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import org.apache.commons.lang3.StringUtils;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Adds a label to an issue's own labels through the label manager. A label must name an existing issue, must not
 * be blank, may hold no spaces and at most 255 characters, as on the host.
 */
public class InMemoryLabelService implements LabelService {

    private static final int MAX_LABEL_LENGTH = 255;

    private final IssueManager issueManager;
    private final LabelManager labelManager;

    public InMemoryLabelService(IssueManager issueManager, LabelManager labelManager) {
        this.issueManager = issueManager;
        this.labelManager = labelManager;
    }

    /**
     * The user is ignored, so no permission is checked; Jira's own service also requires that the
     * user may edit the issue.
     */
    @Override
    public AddLabelValidationResult validateAddLabel(ApplicationUser user, Long issueId, String label) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (issueManager.getIssueObject(issueId) == null) {
            errors.addErrorMessage("No issue with id " + issueId);
        }
        if (StringUtils.isBlank(label)) {
            errors.addError("labels", "A label must not be empty");
        } else if (StringUtils.containsWhitespace(label)) {
            errors.addError("labels", "A label must not contain spaces");
        } else if (label.length() > MAX_LABEL_LENGTH) {
            errors.addError("labels", "A label must not be longer than " + MAX_LABEL_LENGTH + " characters");
        }
        return new AddLabelValidationResult(errors, issueId, label);
    }

    @Override
    public LabelsResult addLabel(ApplicationUser user, AddLabelValidationResult result, boolean sendNotification) {
        if (!result.isValid()) {
            throw new IllegalStateException("The label was not validated: " + result.getErrorCollection());
        }
        Set<String> labels = labelManager.getLabels(result.getIssueId(), null).stream().map(Label::getLabel)
                .collect(Collectors.toSet());
        labels.add(result.getLabel());
        labelManager.setLabels(user, result.getIssueId(), null, labels, sendNotification, true);
        return new LabelsResult(new SimpleErrorCollection());
    }
}
