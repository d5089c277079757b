// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen).
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.operation.IssueOperation;
import org.ofbiz.core.entity.GenericValue;

/**
 * A screen scheme item held in memory until stored through the scheme manager.
 */
public class FieldScreenSchemeItemImpl implements FieldScreenSchemeItem {

    private final FieldScreenSchemeManager fieldScreenSchemeManager;
    private final FieldScreenManager fieldScreenManager;
    private IssueOperation issueOperation;
    private FieldScreen fieldScreen;
    private FieldScreenScheme fieldScreenScheme;
    private boolean stored;

    public FieldScreenSchemeItemImpl(FieldScreenSchemeManager fieldScreenSchemeManager, FieldScreenManager fieldScreenManager) {
        this(fieldScreenSchemeManager, null, fieldScreenManager);
    }

    /**
     * The GenericValue is ignored and the item starts unstored; Jira's class reads operation and
     * screen from it.
     */
    public FieldScreenSchemeItemImpl(FieldScreenSchemeManager fieldScreenSchemeManager, GenericValue genericValue,
            FieldScreenManager fieldScreenManager) {
        this.fieldScreenSchemeManager = fieldScreenSchemeManager;
        this.fieldScreenManager = fieldScreenManager;
    }

    public IssueOperation getIssueOperation() {
        return issueOperation;
    }

    public void setIssueOperation(IssueOperation issueOperation) {
        this.issueOperation = issueOperation;
    }

    public FieldScreen getFieldScreen() {
        return fieldScreen;
    }

    public void setFieldScreen(FieldScreen fieldScreen) {
        this.fieldScreen = fieldScreen;
    }

    public FieldScreenScheme getFieldScreenScheme() {
        return fieldScreenScheme;
    }

    public void setFieldScreenScheme(FieldScreenScheme fieldScreenScheme) {
        this.fieldScreenScheme = fieldScreenScheme;
    }

    public void store() {
        if (stored) {
            fieldScreenSchemeManager.updateFieldScreenSchemeItem(this);
        } else {
            fieldScreenSchemeManager.createFieldScreenSchemeItem(this);
            stored = true;
        }
    }
}
