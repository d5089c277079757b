/*
 * Computes a test plan's execution status bar for display and REST, building it from the status
 * bean factory on demand rather than storing it. loadValueFromIssue and getVelocityParameters
 * apply the same created-test-plan check before they call the factory. A bean's string form is
 * JSON, which the helper both writes and reads back.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfo;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext;
import com.atlassian.jira.issue.fields.rest.RestAwareCustomFieldType;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.customfield.service.ExecStatusBarCFHelper;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TestPlanStatusCustomField
    extends RequestCachedCalculatedCFType<ExecStatusBarBean, ExecStatusBarBean>
    implements RestAwareCustomFieldType {

  private final RavenIssueTypeService ravenIssueTypeService;
  private final ExecutionStatusBeanFactory executionStatusBeanFactory;
  private final ExecStatusBarCFHelper execStatusBarCFHelper;

  public TestPlanStatusCustomField(
      RavenIssueTypeService ravenIssueTypeService,
      ExecutionStatusBeanFactory executionStatusBeanFactory,
      ExecStatusBarCFHelper execStatusBarCFHelper) {
    this.ravenIssueTypeService = ravenIssueTypeService;
    this.executionStatusBeanFactory = executionStatusBeanFactory;
    this.execStatusBarCFHelper = execStatusBarCFHelper;
  }

  /**
   * Issues that are not yet created or not test plans get null; otherwise the factory's bar goes
   * through the helper's prepareBean before it is returned.
   */
  @Override
  public ExecStatusBarBean loadValueFromIssue(CustomField field, Issue issue) {
    if (!isTestPlanIssue(issue)) {
      return null;
    }
    return execStatusBarCFHelper.prepareBean(executionStatusBeanFactory.createTestPlanStatusBar(issue));
  }

  /**
   * Both conversions delegate to the helper's JSON form and must stay in step for a bean to
   * survive a round trip.
   */
  @Override
  public String getStringFromSingularObject(ExecStatusBarBean value) {
    return execStatusBarCFHelper.toJson(value);
  }

  @Override
  public ExecStatusBarBean getSingularObjectFromString(String str)
      throws FieldValidationException {
    return execStatusBarCFHelper.fromJson(str);
  }

  @Nonnull
  @Override
  public Map<String, Object> getVelocityParameters(
      final Issue issue, final CustomField field, final FieldLayoutItem fieldLayoutItem) {
    // Issues that fail the check keep only the base parameters, so the template gets no status or
    // renderedValue.
    Map<String, Object> params = super.getVelocityParameters(issue, field, fieldLayoutItem);
    if (!isTestPlanIssue(issue)) {
      return params;
    }

    // Builds a fresh bar straight from the factory; unlike the loaded value, it is not passed
    // through prepareBean.
    ExecStatusBarBean statusBean = executionStatusBeanFactory.createTestPlanStatusBar(issue);
    params.put("status", statusBean);
    params.put("renderedValue", execStatusBarCFHelper.statusesToString(statusBean));
    return params;
  }

  /**
   * False for a null issue, for one not yet created, and for one that is not a test plan.
   */
  private boolean isTestPlanIssue(@javax.annotation.Nullable final Issue issue) {
    return Optional.ofNullable(issue)
        .filter(Issue::isCreated)
        .filter(ravenIssueTypeService::isTestPlan)
        .isPresent();
  }

  @Override
  public FieldTypeInfo getFieldTypeInfo(final FieldTypeInfoContext fieldTypeInfoContext) {
    return new FieldTypeInfo(null, null);
  }

  @Override
  public JsonType getJsonSchema(CustomField customField) {
    // The schema comes from the helper, using this type's key and the field.
    return execStatusBarCFHelper.buildJsonType(getKey(), customField);
  }

  @Override
  public FieldJsonRepresentation getJsonFromIssue(
      CustomField field, Issue issue, boolean avatar, @Nullable FieldLayoutItem fieldLayoutItem) {
    // Uses the inherited getValueFromIssue rather than calling loadValueFromIssue directly, then
    // lets the helper build the JSON form.
    ExecStatusBarBean value = getValueFromIssue(field, issue);
    return execStatusBarCFHelper.toFieldJsonRepresentation(value);
  }
}
