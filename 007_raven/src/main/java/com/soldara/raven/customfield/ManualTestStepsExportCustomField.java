/*
 * Renders the manual steps stored for a Test issue inside a text area custom field.
 * getVelocityParameters adds the steps, converted by the transport bean factory, to the template
 * parameters. getValueFromIssue builds the field value as an HTML table from the same step
 * service. Both methods first use the issue type service to check that the issue's type resolves
 * to the Raven Test type; other issues get the unchanged parameters or an empty string.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.TestStepBean;
import com.soldara.raven.beans.TransportBeanFactory;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.util.HtmlEscaper;

import java.util.List;
import java.util.Map;

/**
 * 
 * Custom field shown in Test issue to show persisted test steps exported as simple HTML elements.
 * 
 */
public class ManualTestStepsExportCustomField extends TextAreaCFType {

    private final TestStepService testStepService;
    final TransportBeanFactory transportBeanFactory;
    private final RavenIssueTypeService issueTypeService;

    public ManualTestStepsExportCustomField(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager,
            TextFieldCharacterLengthValidator textFieldCharacterLengthValidator, JiraAuthenticationContext jiraAuthenticationContext,
            TestStepService testStepService, TransportBeanFactory transportBeanFactory, RavenIssueTypeService issueTypeService) {
        super(customFieldValuePersister, genericConfigManager, textFieldCharacterLengthValidator, jiraAuthenticationContext);
        this.testStepService = testStepService;
        this.transportBeanFactory = transportBeanFactory;
        this.issueTypeService = issueTypeService;
    }

    /**
     * Stricter than isNotTestIssue because it also requires issue.isCreated(), so an issue that is
     * not yet created gets no persisted steps in the template.
     */
    private boolean isCreatedTestIssue(Issue issue) {
        return issue != null && issue.isCreated() && RavenIssueType.TEST.equals(issueTypeService.getIssueTypeDef(issue.getIssueType()));
    }

    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> params = super.getVelocityParameters(issue, field, fieldLayoutItem);
        if (isCreatedTestIssue(issue)) {
            // Iterables.transform is a lazy view; copying it into a list runs createTestStepBean
            // once per step and gives the template a concrete list.
            @SuppressWarnings("unchecked")
            Iterable<TestStepBean> transform = Iterables.transform(testStepService.getIssueTestSteps(issue), transportBeanFactory::createTestStepBean);
            params.put("persistedSteps", Lists.newArrayList(transform));
        }
        return params;
    }

    @Override
    public String getValueFromIssue(CustomField field, Issue issue) {
        // Null and non-Test issues return an empty string without reading the stored text value.
        if (isNotTestIssue(issue)) {
            return "";
        }
        super.getValueFromIssue(field, issue);
        if (issue != null) {
            List issueTestSteps = testStepService.getIssueTestSteps(issue);
            // An empty step list renders a plain N/A paragraph rather than a table with only the
            // header row.
            if (!issueTestSteps.isEmpty()) {
                @SuppressWarnings("unchecked")
                Iterable<TestStepBean> transform = Iterables.transform(issueTestSteps, transportBeanFactory::createTestStepBean);
                StringBuilder htmlContent = new StringBuilder();
                htmlContent
                        .append("<table border='1' bordercolor='#79a1c9' style='background-color:#79a1c9' width='100%' cellpadding='3' cellspacing='3'>");
                // Header row; the first, unlabelled column holds each step's index.
                htmlContent.append(
                        "<tr" + "><td></td><td>Step</td><td>Inputs/Data</td><td>Expected Results</td></tr>");
                for (TestStepBean testStepBean : Lists.newArrayList(transform)) {
                    // Data and expected result may be null and then render as empty cells; the
                    // step text is always passed to HtmlEscaper.escape, like non-null data and
                    // result, before it enters the markup.
                    String data = testStepBean.getData() == null ? "" : HtmlEscaper.escape(testStepBean.getData());
                    String result = testStepBean.getResult() == null ? "" : HtmlEscaper.escape(testStepBean.getResult());
                    // For two steps the table has the header row plus two rows, with cells in the
                    // order index, step, data, result.
                    htmlContent.append(
                            "<tr" + "><td>" + testStepBean.getIndex() + "</td><td>" + HtmlEscaper.escape(testStepBean.getStep()) + "</td><td>" + data
                                    + "</td><td>" + result
                                    + "</td></tr>");
                }
                htmlContent.append("</table>");
                return htmlContent.toString();
            } else {
                return "<p>N/A</p>";
            }
        }
        return "";
    }

    private boolean isNotTestIssue(Issue issue) {
        return issue == null || !RavenIssueType.TEST.equals(issueTypeService.getIssueTypeDef(issue.getIssueType()));
    }
}
