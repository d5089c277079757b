/*
 * Custom field type whose value is the repository folder path of a Test issue, kept in the test
 * repository tree through TestRepositoryManager rather than as stored field data. Reads go through
 * getValueFromIssue, which finds the issue's leaf and turns its folder id into a path. Writes go
 * through createValue and updateValue, which put the issue into the folder found (or, on create
 * with the repository enabled, built) for the trimmed path. Validation checks a submitted path
 * against the folders of the submitted project. getFieldTypeInfo stores the REST context's issue
 * type in a field that validateFromParams later reads.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfo;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext;
import com.atlassian.jira.issue.fields.rest.RestAwareCustomFieldType;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.fields.rest.json.JsonTypeBuilder;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.beans.testrepository.LeafBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.exception.FolderOperationException;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRepositoryPermissionHelper;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.TestRepositoryUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom field type used in "Test" issues to represent the folder the test belongs to, inside the repository tree. The value is the path of the folder.
 */
public class TestRepositoryPathCustomField extends AbstractCustomFieldType<String, String> implements RestAwareCustomFieldType {

    private static final Logger LOG = LoggerFactory.getLogger(TestRepositoryPathCustomField.class);

    private final TestRepositoryManager testRepositoryManager;

    private final TestRepositoryPermissionHelper permissionHelper;

    private final RavenConfigurationService configurationService;

    private final I18nHelper i18nHelper;

    private final IssueManager issueManager;

    private final RavenIssueTypeService issueTypeService;

    /**
     * Key of the internal parameter that validateFromParams reads the edited issue's id from.
     */
    private static final String ISSUE_ID_PARAM = "com.atlassian.jira.internal.issue_id";

    /**
     * Key of the internal parameter that validateFromParams reads the target project's id from.
     */
    private static final String PROJECT_ID_PARAM = "com.atlassian.jira.internal.project_id";

    /**
     * Issue type of the last REST field-type context, set by getFieldTypeInfo and read by
     * validateFromParams; it stays null until getFieldTypeInfo has run, and every call on this
     * instance shares it.
     */
    private IssueType issueType;

    /**
     * Test Repository custom field constructor.
     * @param testRepositoryManager
     *            test repository manager
     * @param permissionHelper
     *            permission helper
     * @param i18nHelper
     *            i18n helper
     * @param issueManager
     *            issue manager
     * @param issueTypeService
     *            issue types service
     * @param configurationService
     *            Raven configuration service
     */
    protected TestRepositoryPathCustomField(TestRepositoryManager testRepositoryManager, TestRepositoryPermissionHelper permissionHelper, I18nHelper i18nHelper, IssueManager issueManager, RavenIssueTypeService issueTypeService, RavenConfigurationService configurationService) {
        this.testRepositoryManager = testRepositoryManager;
        this.permissionHelper = permissionHelper;
        this.i18nHelper = i18nHelper;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.configurationService = configurationService;
    }

    @Override
    public String getStringFromSingularObject(String value) {
        return value;
    }

    @Override
    public String getChangelogString(CustomField field, String value) {
        return value != null ? value : "";
    }

    @Override
    public String getSingularObjectFromString(String value) throws FieldValidationException {
        return value;
    }

    /**
     * Reports no affected issue ids when the field is removed.
     */
    public Set<Long> remove(CustomField field) {
        return Collections.emptySet();
    }

    /**
     * Places a new Test in the folder named by value. With the project's repository enabled,
     * createFolderPath builds any missing folders of the path; otherwise only an existing folder
     * found by findFolderByPath is used, and a missing folder leaves the issue unplaced. Non-Test
     * issues and issues without a project are skipped.
     */
    @Override
    public void createValue(CustomField field, Issue issue, @Nonnull String value) {
        Project project = issue.getProjectObject();
        if (!issueTypeService.isTest(issue)) {
            return; // only Test issues are placed in the repository
        }
        if (project == null) { // issue without a project
            return;
        }

        // The path is trimmed with TestRepositoryUtil before either lookup, so both branches use
        // the same form.
        final String trimmedFolderPath = TestRepositoryUtil.trimRepositoryPath(value);
        // If the repository is enabled but access is denied, the else-if checks access again,
        // fails again, and nothing is done.
        if (isProjectRepositoryEnabled(project) && canAccessRepository(issue)) {
            testRepositoryManager.createFolderPath(project.getKey(), trimmedFolderPath)
                    .map(FolderBean::getId)
                    .ifPresent(folderId -> addIssueToFolder(issue, folderId));
        } else if (canAccessRepository(issue)) {
            testRepositoryManager.findFolderByPath(trimmedFolderPath, project.getId())
                    .map(FolderBean::getId)
                    .ifPresent(folderId -> addIssueToFolder(issue, folderId));
        }
    }

    /**
     * Reads the field's current path, then looks that path up as a folder in the issue's project
     * and returns its id as text. The result is empty when the issue is null, the field has no
     * value, or no folder matches the path.
     */
    private Optional<String> findFolderId(Issue issue, CustomField field) {
        Optional<String> folderPath = findFolderPath(issue, field);
        return Optional.ofNullable(issue)
                .filter(i -> folderPath.isPresent())
                .map(Issue::getProjectId)
                .flatMap(projectId -> testRepositoryManager.findFolderByPath(folderPath.get(), projectId))
                .map(FolderBean::getId)
                .map(String::valueOf);
    }

    /**
     * Reads the field value for the issue, after resolveIssue has chosen which issue object to
     * read, and returns it as text. Optional.map turns a null issue or a null value into an empty
     * result.
     */
    private Optional<String> findFolderPath(Issue issue, CustomField field) {
        return Optional.ofNullable(issue)
                .map(this::resolveIssue)
                .map(field::getValue)
                .map(Object::toString);
    }

    /**
     * An issue with an id is used as it is; one with no id is looked up by key through
     * IssueManager, and a null from that lookup becomes an empty Optional in findFolderPath.
     */
    private Issue resolveIssue(@Nonnull Issue issue) {
        return Optional.ofNullable(issue.getId())
                .map(id -> issue)
                .orElseGet(() -> issueManager.getIssueObject(issue.getKey()));
    }

    /**
     * Fills the template values for the folder link. For example, path "/Suite/Login" is put as
     * folderPath "Suite/Login", its HTML-escaped copy, and the URL-encoded "Suite%2FLogin" (UTF-8,
     * spaces become '+'). A missing issue, project or path gives empty strings rather than absent
     * keys.
     */
    @Override
    @Nonnull
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        final Map<String, Object> velocityParameters = super.getVelocityParameters(issue, field, fieldLayoutItem);

        final String projectKey = Optional.ofNullable(issue).map(Issue::getProjectObject).map(Project::getKey).orElse(StringUtils.EMPTY);
        String folderId = findFolderId(issue, field).orElse(StringUtils.EMPTY);
        String folderPath = findFolderPath(issue, field)
                .map(path -> StringUtils.removeStart(path, "/"))
                .orElse(StringUtils.EMPTY);

        velocityParameters.put("projectKey", projectKey);
        velocityParameters.put("folderPath", folderPath);
        velocityParameters.put("htmlSafeFolderPath", StringEscapeUtils.escapeHtml4(folderPath));
        // UTF-8 is a standard charset, so the checked exception is not expected; if it were
        // thrown, urlSafeFolderPath would be left out of the map.
        try {
            velocityParameters.put("urlSafeFolderPath", URLEncoder.encode(folderPath, StandardCharsets.UTF_8.toString()));
        } catch (UnsupportedEncodingException error) {
            LOG.error("Error URL encoding Test Repository folder path", error);
        }
        velocityParameters.put("folderId", folderId);
        // Global repository flag, as opposed to userHasPermission below, which is checked for this
        // issue.
        velocityParameters.put("isTestRepositoryEnabled", configurationService.isTestRepositoryEnabled());
        velocityParameters.put("userHasPermission", canAccessRepository(issue));
        Optional.ofNullable(issue).map(Issue::getProjectObject).map(Project::getKey)
                .ifPresent(projectKey1 -> velocityParameters.put("projectKey", projectKey1));
        return velocityParameters;
    }

    /**
     * Verifies if the Test Repository is enabled for the project
     * @param project
     *          Project
     * @return true if repository is enabled
     */
    private boolean isProjectRepositoryEnabled(Project project) {
        return permissionHelper.isRepositoryEnabled(project.getKey());
    }

    /**
     * Verifies if the user can add issue to repository.
     * @param issue
     *          Issue
     * @return true if has permission to add issue
     */
    private boolean canAccessRepository(Issue issue) {
        // The null checks run first, so the permission helper is only asked about issues with a
        // project, passed as a one-item list.
        return issue != null && issue.getProjectObject() != null &&
                permissionHelper.canAccessAllFolderIssues(issue.getProjectId(), Collections.singletonList(issue));
    }

    /**
     * Moves an edited Test between folders. The current path from field.getValue is compared with
     * the new value first, so an unchanged path does no work. A blank value removes the issue from
     * its current folder. Any other value adds it to an existing folder for the trimmed path;
     * unlike createValue, no folder is created here.
     */
    @Override
    public void updateValue(CustomField field, Issue issue, String value) {
        String folderPath = (String) field.getValue(issue);
        if (!issueTypeService.isTest(issue)) {
            return; // only Test issues are placed in the repository
        }
        if (StringUtils.equals(folderPath, value)) { // folder didn't change. do nothing
            return;
        }

        Project project = issue.getProjectObject();
        if (project == null) { // issue without a project
            return;
        }

        if (!canAccessRepository(issue)) {
            return; // withdraw any operation if user is not allowed to edit the folder path
        }

        if (StringUtils.isBlank(value)) { // folder was removed by editing custom field
            // Removal uses the previous path, so the issue leaves the folder it was in before the
            // edit.
            deleteTestLeaf(folderPath, project.getId(), issue.getId());
            return;
        }

        String trimmedFolderPath = TestRepositoryUtil.trimRepositoryPath(value);
        // A path with no matching folder leaves the issue where it is.
        testRepositoryManager.findFolderByPath(trimmedFolderPath, project.getId())
                .ifPresent(folder -> addIssueToFolder(issue, folder.getId()));
    }

    /**
     * Deletes the issue from repository tree.
     * @param folderPath
     *          Path of the folder where issue is located
     * @param projectId
     *          Project ID
     * @param issueId
     *          Issue ID
     */
    private void deleteTestLeaf(String folderPath, long projectId, long issueId) {
        // The folder is looked up by the previous path as read from the field, without trimming.
        Optional<FolderBean> folderOptional = testRepositoryManager.findFolderByPath(folderPath, projectId);
        if (!folderOptional.isPresent()) {
            LOG.error("Error deleting Test Leaf: folder not found {}", folderPath);
            return;
        }
        // The issue is reloaded by id so that the permission check runs against the stored issue.
        Issue issue = issueManager.getIssueObject(issueId);
        if (!permissionHelper.canAccessAllFolderIssues(projectId, Collections.singletonList(issue))) {
            LOG.error("Error deleting Test Leaf: user has no permission to perform this action");
            return;
        }
        try {
            testRepositoryManager.removeTestFromFolder(folderOptional.get().getId(), issueId);
        } catch (FolderOperationException ex) {
            LOG.debug("User is not in Role or testRepository is disabled", ex);
        }
    }

    @Override
    public String getValueFromCustomFieldParams(CustomFieldParams params) throws FieldValidationException {
        return (String) params.getFirstValueForNullKey();
    }

    @Override
    public Object getStringValueFromCustomFieldParams(CustomFieldParams params) {
        return params.getFirstValueForNullKey();
    }

    /**
     * Derives the path from the repository: the issue's leaf in its project gives a folder, and
     * getFolderPath turns that folder's id into a path. Non-Test issues, issues IssueManager
     * cannot load by id, and Tests with no leaf give null.
     */
    @Override
    @Nullable
    public String getValueFromIssue(CustomField field, Issue issue) {
        if (!issueTypeService.isTest(issue)) {
            return null;
        }
        Long projectId = getIssueProjectId(issue);
        if (projectId == null) {
            return null;
        }

        return testRepositoryManager.findTestLeaf(issue.getId(), projectId)
                .map(LeafBean::getFolder)
                .map(FolderBean::getId)
                .map(folderId -> testRepositoryManager.getFolderPath(folderId.longValue()))
                .orElse(null);
    }

    /**
     * The project id comes from the issue loaded by id, so an id that loads nothing yields null.
     */
    private Long getIssueProjectId(Issue issue) {
        MutableIssue mutableIssue = issueManager.getIssueObject(issue.getId());
        return mutableIssue == null ? null : mutableIssue.getProjectId();
    }

    /**
     * The field has no default value, and setDefaultValue below ignores what it is given.
     */
    public String getDefaultValue(FieldConfig fieldConfig) {
        return null;
    }

    public void setDefaultValue(FieldConfig fieldConfig, String value) {
    }

    /**
     * A null path is recorded as an empty string, as in getChangelogString.
     */
    public @Nullable String getChangelogValue(CustomField field, String value) {
        return value != null ? value : "";
    }

    /**
     * Runs only for a non-blank path. The issue id is the first value under ISSUE_ID_PARAM, parsed
     * with Long.parseLong, so non-numeric text throws NumberFormatException. With no id,
     * getIssueObject is passed null. Two errors can be added independently: one for a non-Test
     * issue, and one for a path that is malformed or has no folder.
     */
    @Override
    public void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config) {
        String folderPath = (String) Optional.ofNullable(relevantParams.getFirstValueForNullKey()).orElse(StringUtils.EMPTY);
        if (StringUtils.isBlank(folderPath)) { // skip validations if folder path is empty
            return;
        }

        Optional<Long> issueId = Optional.empty();
        Collection<String> issueIdCollection = relevantParams.getValuesForKey(ISSUE_ID_PARAM);
        if (null == issueIdCollection) {
            issueIdCollection = Collections.emptyList();
        }
        Iterator<String> issueIdIterator = issueIdCollection.iterator();
        if (issueIdIterator.hasNext()) {
            issueId = Optional.of(Long.parseLong(issueIdIterator.next()));
        }
        // The rejection below also needs the issue type captured by getFieldTypeInfo to map to
        // something other than TEST, so a REST context for the Test type lets the value through.
        Issue issue = issueManager.getIssueObject(issueId.orElse(null));
        // reject the value on an existing issue that is not a Test
        if (issue != null && !issueTypeService.isTest(issue)
                && !RavenIssueType.TEST.equals(issueTypeService.getIssueTypeDef(issueType))
        ) {
            errorCollectionToAddTo.addError(config.getCustomField().getId(),
                    i18nHelper.getText("public-rest-api.not-testkey", issue.getKey()), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // The project id is read as an Object and parsed via String.valueOf, so both "10000" and a
        // numeric 10000 give 10000L.
        Object projectId = relevantParams.getFirstValueForKey(PROJECT_ID_PARAM);

        // Without a loaded issue or a project id, the path cannot be checked against a project's
        // folders, so the folder check is skipped.
        if (issue == null || projectId == null) {
            return;
        }

        final Long projectIdLong = Long.parseLong(String.valueOf(projectId));
        String trimmedFolderPath = TestRepositoryUtil.trimRepositoryPath(folderPath);
        if (!isValidFolderPath(trimmedFolderPath, projectIdLong)) {
            errorCollectionToAddTo.addError(config.getCustomField().getId(),
                    i18nHelper.getText("custom-field.test-hierarchy-path.invalid"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }
    }

    /**
     * A path is valid only if it is well formed by TestRepositoryUtil and exists as a folder in
     * the project; the format check short-circuits the lookup.
     */
    private boolean isValidFolderPath(String folderPath, Long projectId) {
        return TestRepositoryUtil.isPathValid(folderPath) && testRepositoryManager.findFolderByPath(folderPath, projectId.longValue()).isPresent();
    }

    /**
     * A failed addTestsToFolder result is only logged at debug level, so callers see no error.
     */
    private void addIssueToFolder(Issue issue, long folderId) {
        OperationResult operationResult = testRepositoryManager.addTestsToFolder(Collections.singletonList(issue.getId()), folderId);
        if (operationResult.failed()) {
            LOG.debug(operationResult.getMessage());
        }
    }

    /**
     * Besides returning empty type info, this stores the context's issue type in the shared
     * issueType field for validateFromParams.
     */
    @Override
    public FieldTypeInfo getFieldTypeInfo(final FieldTypeInfoContext fieldTypeInfoContext) {
        this.issueType = fieldTypeInfoContext.getIssueContext().getIssueType();
        return new FieldTypeInfo(null, null);
    }

    /**
     * Declares a custom JSON type "any", tagged with this field type's key and the field's numeric
     * id.
     */
    @Override
    public JsonType getJsonSchema(CustomField customField) {
        return JsonTypeBuilder.custom("any", getKey(), customField.getIdAsLong());
    }

    /**
     * The REST value is the derived path, or null wherever getValueFromIssue gives null.
     */
    @Override
    public FieldJsonRepresentation getJsonFromIssue(CustomField customField, Issue issue, boolean renderedVersionRequested, @Nullable FieldLayoutItem fieldLayoutItem) {
        String folderPath = getValueFromIssue(customField, issue);
        return new FieldJsonRepresentation(new JsonData(folderPath));
    }

    /**
     * Returns null to allow bulk edit, or a message saying why it is refused: more than one
     * project, or a selection whose issue types are not exactly the Test type.
     * CollectionUtils.size counts a null project-id collection as 0.
     */
    @Override
    public String availableForBulkEdit(BulkEditBean bulkEditBean) {
        if(CollectionUtils.size(bulkEditBean.getProjectIds()) > 1){
            return i18nHelper.getText("custom-field-unavailable-bulk-edit.multiple-projects");
        }
        if(!isOnlyTestIssueType(bulkEditBean)){
            return i18nHelper.getText("custom-field-unavailable-bulk-edit.only-test");
        }
        return null;
    }

    private boolean isOnlyTestIssueType(BulkEditBean bulkEditBean) {
        // Exactly one issue type is required, so a mix of Test and another type fails even though
        // Test is present.
        return bulkEditBean.getIssueTypeObjects().size() == 1 &&
                bulkEditBean.getIssueTypeObjects().stream()
                        .findFirst()
                        .map(this::isTestIssueType)
                        .orElse(Boolean.FALSE);
    }

    private boolean isTestIssueType(IssueType issueType) {
        // An issue type with no definition counts as not Test.
        return issueTypeService.safeGetIssueTypeDef(issueType).map(typeDef -> typeDef == RavenIssueType.TEST).orElse(Boolean.FALSE);
    }
}
