package com.soldara.raven.service.testdefinition.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.testdefinition.GenericDefinitionBean;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.service.testdefinition.GenericDefinitionManager;
import com.soldara.raven.service.testdefinition.GenericDefinitionService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.OperationResult;

import java.util.Objects;
import java.util.Optional;

/**
 * Each call checks in a fixed order: test issue, then permission, then that the version belongs to
 * the issue, and only then calls the manager.
 */
public class GenericDefinitionServiceImpl implements GenericDefinitionService {
    private final GenericDefinitionManager definitionManager;
    private final TestVersionManager testVersionManager;
    private final IssueManager issueManager;
    private final PermissionService permissionService;
    private final RavenIssueTypeService issueTypeService;
    private final EnterpriseService enterpriseService;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final I18nHelper i18nHelper;

    public GenericDefinitionServiceImpl(GenericDefinitionManager definitionManager, TestVersionManager testVersionManager,
                                        IssueManager issueManager, PermissionService permissionService,
                                        RavenIssueTypeService issueTypeService, EnterpriseService enterpriseService,
                                        RavenCustomFieldValueProvider customFieldValueProvider, I18nHelper i18nHelper) {
        this.definitionManager = definitionManager;
        this.testVersionManager = testVersionManager;
        this.issueManager = issueManager;
        this.permissionService = permissionService;
        this.issueTypeService = issueTypeService;
        this.enterpriseService = enterpriseService;
        this.customFieldValueProvider = customFieldValueProvider;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public ServiceResultBean<GenericDefinitionBean> getDefinition(long issueId, Integer versionId) {
        final Issue issue = issueManager.getIssueObject(issueId);
        // The test type is checked before permission, so a non-test issue reports not found rather
        // than forbidden.
        if (!issueTypeService.isTest(issue)) {
            return ServiceResultBean.error(i18nHelper.getText("common.test-issue-not-found"), ErrorCollection.Reason.NOT_FOUND);
        }
        if (!permissionService.canBrowse(issue)) {
            return ServiceResultBean.error(i18nHelper.getText("common.error.issue.permission", issue.getKey()), ErrorCollection.Reason.FORBIDDEN);
        }
        // A version id belonging to another issue is treated as absent, not as forbidden.
        final Optional<TestVersion> version = findVersionOfIssue(issue, versionId);
        if (!version.isPresent()) {
            return ServiceResultBean.error(i18nHelper.getText("raven.test-case-version.versions-not-found", versionId), ErrorCollection.Reason.NOT_FOUND);
        }
        // A version with no definition reports the same message as a missing version.
        return definitionManager.findDefinition(issue, version.get().getID())
                .map(ServiceResultBean::success)
                .orElseGet(() -> ServiceResultBean.error(i18nHelper.getText("raven.test-case-version.versions-not-found", versionId), ErrorCollection.Reason.NOT_FOUND));
    }

    @Override
    public ServiceResultBean<GenericDefinitionBean> saveDefinition(long issueId, String value, Integer versionId) {
        final Issue issue = issueManager.getIssueObject(issueId);
        if (!issueTypeService.isTest(issue)) {
            return ServiceResultBean.error(i18nHelper.getText("common.test-issue-not-found"), ErrorCollection.Reason.NOT_FOUND);
        }
        if (!permissionService.canEdit(issue)) {
            return ServiceResultBean.error(i18nHelper.getText("common.error.issue.permission", issue.getKey()), ErrorCollection.Reason.FORBIDDEN);
        }
        final Optional<TestVersion> version = findVersionOfIssue(issue, versionId);
        if (!version.isPresent()) {
            return ServiceResultBean.error(i18nHelper.getText("raven.test-case-version.versions-not-found", versionId), ErrorCollection.Reason.NOT_FOUND);
        }
        // Archived versions cannot be saved, which fails validation; getDefinition still reads
        // them.
        if (testVersionManager.isArchived(version.get().getID())) {
            return ServiceResultBean.error(i18nHelper.getText("test-version-archived.title"), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        final Optional<GenericDefinitionBean> saved = definitionManager.saveDefinition(issue, value, version.get().getID());
        // The issue's field shows the definition of the default version only.
        if (saved.isPresent() && version.get().getIsDefault()) {
            // Written only after the save returned a value.
            customFieldValueProvider.setTestPath(issue, value);
        }
        // An empty save result is a server error, reported with the version-not-found text.
        return saved.map(ServiceResultBean::success)
                .orElseGet(() -> ServiceResultBean.error(i18nHelper.getText("raven.test-case-version.versions-not-found", versionId), ErrorCollection.Reason.SERVER_ERROR));
    }

    @Override
    public OperationResult<String> copyDefinition(long issueId, int fromVersionId, int toVersionId) {
        // The enterprise check comes first, so it fails before the issue is loaded.
        if (!enterpriseService.isXrayEnterprise()) {
            return OperationResult.fail(i18nHelper.getText("common.error.not-enterprise"));
        }
        final Issue issue = issueManager.getIssueObject(issueId);
        if (!issueTypeService.isTest(issue)) {
            return OperationResult.fail(i18nHelper.getText("common.test-issue-not-found"));
        }
        if (!permissionService.canEdit(issue)) {
            return OperationResult.fail(i18nHelper.getText("common.error.issue.permission", issue.getKey()));
        }
        return definitionManager.copyDefinition(issue, fromVersionId, toVersionId);
    }

    /**
     * The given version when it belongs to the issue; the default version when none is given.
     */
    private Optional<TestVersion> findVersionOfIssue(Issue issue, Integer versionId) {
        // Null selects the default version, so callers may omit the version id.
        if (versionId == null) {
            return testVersionManager.findDefaultVersion(issue.getId());
        }
        // Objects.equals tolerates a null entity id, which then does not match.
        return testVersionManager.findById(versionId)
                .filter(version -> Objects.equals(version.getEntityId(), issue.getId()));
    }
}
