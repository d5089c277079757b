// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen.issuetype).
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;
import org.ofbiz.core.entity.GenericValue;

/**
 * An issue type screen scheme entity held in memory until stored through its manager.
 */
public class IssueTypeScreenSchemeEntityImpl implements IssueTypeScreenSchemeEntity {

    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    private final FieldScreenSchemeManager fieldScreenSchemeManager;
    private final ConstantsManager constantsManager;
    private String issueTypeId;
    private FieldScreenScheme fieldScreenScheme;
    private IssueTypeScreenScheme issueTypeScreenScheme;

    /**
     * The GenericValue is ignored, so issue type and scheme start null; Jira's class reads them
     * from it.
     */
    public IssueTypeScreenSchemeEntityImpl(IssueTypeScreenSchemeManager issueTypeScreenSchemeManager,
            GenericValue genericValue, FieldScreenSchemeManager fieldScreenSchemeManager, ConstantsManager constantsManager) {
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
        this.fieldScreenSchemeManager = fieldScreenSchemeManager;
        this.constantsManager = constantsManager;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }

    public void setIssueTypeId(String issueTypeId) {
        this.issueTypeId = issueTypeId;
    }

    public FieldScreenScheme getFieldScreenScheme() {
        return fieldScreenScheme;
    }

    public void setFieldScreenScheme(FieldScreenScheme fieldScreenScheme) {
        this.fieldScreenScheme = fieldScreenScheme;
    }

    public IssueTypeScreenScheme getIssueTypeScreenScheme() {
        return issueTypeScreenScheme;
    }

    public void setIssueTypeScreenScheme(IssueTypeScreenScheme issueTypeScreenScheme) {
        this.issueTypeScreenScheme = issueTypeScreenScheme;
    }

    public void store() {
        issueTypeScreenSchemeManager.createIssueTypeScreenSchemeEntity(this);
    }
}
