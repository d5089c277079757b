/*
 * Exposes, read-only, the ids of a test plan's root folders as one comma-separated string; its
 * write, parse and validation hooks do nothing or return null. A read checks the issue type first,
 * then asks the folder repository for the plan's root folders, and the REST JSON reuses that same
 * string.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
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
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPlanRootFoldersCustomField extends AbstractCustomFieldType<String, String>
    implements RestAwareCustomFieldType {

  private static final Logger logger =
      LoggerFactory.getLogger(TestPlanRootFoldersCustomField.class);

  private final FolderRepository folderRepository;
  private final RavenIssueTypeService ravenIssueTypeService;

  public TestPlanRootFoldersCustomField(
      RavenIssueTypeService ravenIssueTypeService, FolderRepository folderRepository) {
    this.ravenIssueTypeService = ravenIssueTypeService;
    this.folderRepository = folderRepository;
  }

  /**
   * Null-safe: a null issue, or one whose type definition is not TESTPLAN, gives false.
   */
  private boolean isTestPlanIssue(Issue issue) {
    return issue != null
        && RavenIssueType.TESTPLAN.equals(ravenIssueTypeService.getIssueTypeDef(issue.getIssueType()));
  }

  /**
   * The value is derived from folders, so create, update and validate store nothing.
   */
  @Override
  public void createValue(final CustomField field, final Issue issue, final String newFilterId) {
    // no-op
  }

  @Override
  public String getValueFromIssue(CustomField field, Issue issue) {
    if (!isTestPlanIssue(issue)) {
      logger.debug("The issue type is not a Test Plan issue type.");
      // Returns an empty string rather than null for issues that are not test plans, including a
      // null issue.
      return "";
    }

    // Folder ids are joined by commas in the repository's order, e.g. folders 3 and 17 give
    // "3,17"; a plan with no root folders gives "".
    return folderRepository.findRootFolders(issue.getId()).stream()
        .map(folder -> Integer.toString(folder.getID()))
        .collect(Collectors.joining(","));
  }

  @Override
  public String getChangelogValue(CustomField field, String value) {
    // Null becomes "", so the changelog never gets null.
    if (value != null) {
      return value;
    }
    return "";
  }

  @Override
  public String getDefaultValue(FieldConfig fieldConfiguration) {
    // nothing to do here
    return null;
  }

  @Override
  public String getSingularObjectFromString(String value) throws FieldValidationException {
    // no-op
    return value;
  }

  @Override
  public String getStringFromSingularObject(String value) {
    // no-op
    return value;
  }

  /**
   * Submitted params are ignored: this and getStringValueFromCustomFieldParams return null
   * whatever was sent.
   */
  @Override
  public String getValueFromCustomFieldParams(CustomFieldParams relevantParams)
      throws FieldValidationException {
    // no-op
    return null;
  }

  @Override
  public Object getStringValueFromCustomFieldParams(CustomFieldParams params) {
    // no-op
    return null;
  }

  @Override
  public Set<Long> remove(final CustomField field) {
    return Collections.emptySet();
  }

  @Override
  public void setDefaultValue(FieldConfig fieldConfiguration, String s) {
    // no-op
  }

  @Override
  public void updateValue(CustomField customField, final Issue issue, final String newFilterId) {
    // no-op
  }

  @Override
  public void validateFromParams(
      final CustomFieldParams params,
      final ErrorCollection errorCollection,
      final FieldConfig config) {
    // no-op
  }

  @Override
  public FieldJsonRepresentation getJsonFromIssue(
      final CustomField field,
      final Issue issue,
      final boolean b,
      final FieldLayoutItem fieldLayoutItem) {
    // Same string as the issue view, so issues that are not test plans serialise as "".
    String valueFromIssue = getValueFromIssue(field, issue);
    return new FieldJsonRepresentation(new JsonData(valueFromIssue));
  }

  @Override
  public JsonType getJsonSchema(final CustomField customField) {
    return JsonTypeBuilder.custom("any", getKey(), customField.getIdAsLong());
  }

  @Override
  public FieldTypeInfo getFieldTypeInfo(final FieldTypeInfoContext fieldTypeInfoContext) {
    // Returns null type info, where the filter field returns an empty FieldTypeInfo.
    return null;
  }
}
