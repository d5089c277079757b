/*
 * Computes a read-only summary of the test statuses on a test execution issue and shows it as a
 * status bar in issue views and in REST output. loadValueFromIssue is the only source of the
 * value. For an issue that is not a created test execution or sub-task test execution, it returns
 * an empty value for that issue id; otherwise it asks the status service and falls back to an
 * empty value when the service returns null. getVelocityParameters and getJsonFromIssue both read
 * the value through getValueFromIssue and pass it through toStatusBar, which resolves each test's
 * status id through the status manager before the bean factory builds the bar. Gson turns values
 * into strings and back.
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
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.fields.rest.json.JsonTypeBuilder;
import com.google.gson.Gson;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.customfield.bean.TestExecStatusCustomFieldValue;
import com.soldara.raven.customfield.service.TestExecStatusCustomFieldService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TestExecutionStatusCustomField extends RequestCachedCalculatedCFType<TestExecStatusCustomFieldValue, TestExecStatusCustomFieldValue> implements RestAwareCustomFieldType {

    /**
     * A single static Gson instance serves both string conversions; Gson instances can be shared
     * across threads.
     */
    private static final Gson gson = new Gson();
    private final TestExecStatusCustomFieldService testExecStatusService;
    private final TestStatusManager statusManager;
    private final RavenIssueTypeService issueTypeService;
    private final ExecutionStatusBeanFactory beanFactory;

    public TestExecutionStatusCustomField(TestExecStatusCustomFieldService testExecStatusService,
                                          TestStatusManager statusManager, RavenIssueTypeService issueTypeService,
                                          ExecutionStatusBeanFactory beanFactory) {
        this.testExecStatusService = testExecStatusService;
        this.statusManager = statusManager;
        this.issueTypeService = issueTypeService;
        this.beanFactory = beanFactory;
    }

    @Override
    public TestExecStatusCustomFieldValue loadValueFromIssue(CustomField customField, Issue issue) {
        if (!isTestExecution(issue)) {
            // Non-execution issues get an empty value that still carries the issue id instead of
            // null, so later steps never need to call the service for them.
            return TestExecStatusCustomFieldValue.empty(issue.getId());
        }
        TestExecStatusCustomFieldValue fieldValue = testExecStatusService.calculateTestExecStatus(issue);
        if (fieldValue == null) {
            // The service may return null, and the fallback to an empty value ensures the toString
            // trait below can always be attached.
            fieldValue = TestExecStatusCustomFieldValue.empty(issue.getId());
        }
        // Attaching this trait makes the value's toString produce the rendered status bar text
        // instead of its raw fields, so any code that prints the value shows the statuses.
        fieldValue.setToStringTrait(value -> toStatusBar(value).toString());
        return fieldValue;
    }

    @Override
    public String getStringFromSingularObject(TestExecStatusCustomFieldValue value) {
        // Null maps to null in both directions; otherwise the value round-trips as its Gson JSON
        // form.
        return value != null ? gson.toJson(value) : null;
    }

    @Override
    public TestExecStatusCustomFieldValue getSingularObjectFromString(String value) throws FieldValidationException {
        return value != null ? gson.fromJson(value, TestExecStatusCustomFieldValue.class) : null;
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> parameters = super.getVelocityParameters(issue, field, fieldLayoutItem);
        if (!isTestExecution(issue)) {
            // Non-execution issues get only the base parameters, so the template must cope when
            // "status" and "renderedValue" are absent.
            return parameters;
        }
        final TestExecStatusCustomFieldValue value = getValueFromIssue(field, issue);
        final ExecStatusBarBean statusBar = toStatusBar(value);
        parameters.put("status", statusBar);
        // The statuses' string forms are joined in order with ", ", so three statuses give "a, b,
        // c" and an empty bar gives "".
        parameters.put("renderedValue", statusBar.getStatuses().stream().map(status -> status.toString()).collect(Collectors.joining(", ")));
        return parameters;
    }

    private ExecStatusBarBean toStatusBar(TestExecStatusCustomFieldValue value) {
        // A null value and a null status list both end in an empty list, because map yields an
        // empty Optional on null. Each entry's status id is resolved through the status manager,
        // and list order is kept.
        final List<TestRunStatus> statuses = Optional.ofNullable(value)
                .map(TestExecStatusCustomFieldValue::getTestStatuses)
                .orElseGet(Collections::emptyList)
                .stream()
                .map(t -> statusManager.getStatus(t.getStatus()))
                .collect(Collectors.toList());
        return beanFactory.createStatusBarForStatuses(statuses);
    }

    private boolean isTestExecution(Issue issue) {
        // Issues that are not yet created never count as executions, even when their type would
        // match.
        if (issue != null && issue.isCreated()) {
            final RavenIssueType ravenDefinition = issueTypeService.getIssueTypeDef(issue.getIssueType());
            return ravenDefinition == RavenIssueType.TESTEXECUTION || ravenDefinition == RavenIssueType.SUBTASKTESTEXECUTION;
        }
        return false;
    }

    @Override
    public FieldTypeInfo getFieldTypeInfo(FieldTypeInfoContext fieldTypeInfoContext) {
        // REST clients are given no allowed values and no autocomplete URL for this field.
        return new FieldTypeInfo(null, null);
    }

    @Override
    public JsonType getJsonSchema(CustomField customField) {
        // The schema type is "any" because the JSON is the status bar bean, not a standard field
        // type.
        return JsonTypeBuilder.custom("any", getKey(), customField.getIdAsLong());
    }

    @Override
    public FieldJsonRepresentation getJsonFromIssue(CustomField field, Issue issue, boolean prettyPrint, @Nullable FieldLayoutItem fieldLayoutItem) {
        // Unlike the Velocity path, this method does not check the issue type first; it builds the
        // bar from whatever getValueFromIssue returns, and toStatusBar accepts null.
        final TestExecStatusCustomFieldValue value = getValueFromIssue(field, issue);
        final ExecStatusBarBean statusBar = toStatusBar(value);
        return new FieldJsonRepresentation(new JsonData(statusBar));
    }
}
