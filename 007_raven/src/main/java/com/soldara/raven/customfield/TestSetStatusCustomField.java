/*
 * Calculated field that shows an execution status bar for Test Set issues. Issues that are not
 * created Test Sets get a null value and plain template parameters. For Test Sets, beanFactory
 * builds the bar and helper shapes it for the stored value, the JSON string form, the REST schema
 * and the REST representation. The view template also gets the analysis version chosen by
 * configuration and a rendered status string.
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
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.service.ExecStatusBarCFHelper;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestSetAnalysisVersion;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestSetStatusCustomField extends RequestCachedCalculatedCFType<ExecStatusBarBean, ExecStatusBarBean> implements RestAwareCustomFieldType {

    private static Logger logger = LoggerFactory.getLogger(TestSetStatusCustomField.class);

    private final RavenIssueTypeService issueTypeService;

    private final RavenConfiguration configuration;

    private final ExecutionStatusBeanFactory beanFactory;

    private final ExecStatusBarCFHelper helper;


    public TestSetStatusCustomField(RavenIssueTypeService issueTypeService, RavenConfiguration configuration, ExecutionStatusBeanFactory beanFactory, ExecStatusBarCFHelper helper) {
        this.issueTypeService = issueTypeService;
        this.configuration = configuration;
        this.beanFactory = beanFactory;
        this.helper = helper;
    }

    @Override
    public ExecStatusBarBean loadValueFromIssue(CustomField customField, Issue issue) {

        // Null for null issues, issues not yet created, and issues of any other type.
        if (!isTestSet(issue)) {
            return null;
        }

        ExecStatusBarBean status = beanFactory.createTestSetStatusBar(issue);
        // The factory output passes through the helper before it becomes the field value.
        return this.helper.prepareBean(status);
    }

    @Override
    public String getStringFromSingularObject(ExecStatusBarBean value) {
        // The string form is JSON produced by the helper; getSingularObjectFromString reverses it.
        return this.helper.toJson(value);
    }

    @Override
    public ExecStatusBarBean getSingularObjectFromString(String str) throws FieldValidationException {
        return this.helper.fromJson(str);
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> map = super.getVelocityParameters(issue, field, fieldLayoutItem);

        if (!isTestSet(issue)) {
            return map;
        }

        Version analysisVersion = resolveVersion(issue);
        // The view builds its own bar from the factory and does not apply the prepareBean step
        // used in loadValueFromIssue.
        ExecStatusBarBean status = beanFactory.createTestSetStatusBar(issue);

        // May be null when the configured version name cannot be parsed.
        map.put("version", analysisVersion);
        map.put("status", status);
        map.put("renderedValue", this.helper.statusesToString(status));

        return map;
    }

    private Version resolveVersion(Issue issue) {
        try {
            // The stored setting is uppercased before the enum lookup, so a lowercase value still
            // matches a constant name; an unknown name throws IllegalArgumentException, which is
            // logged and turns into null.
            TestSetAnalysisVersion version = TestSetAnalysisVersion.valueOf(configuration.getTestSetStatusVersion().toUpperCase());
            return version.getVersion(issue);
        } catch (IllegalArgumentException e) {
            logger.error("Error parsing TestSetStatusVersion property value from database", e);
            return null;
        }
    }

    private boolean isTestSet(Issue issue) {
        // An issue that is not yet created, such as one on a create screen, is never treated as a
        // Test Set.
        if (issue == null || !issue.isCreated()) {
            return false;
        }

        RavenIssueType issueTypeDef = this.issueTypeService.getIssueTypeDef(issue.getIssueType());
        // Enum identity comparison; an unknown issue type gives a definition that is not TESTSET.
        return issueTypeDef == RavenIssueType.TESTSET;
    }

    @Override
    public FieldTypeInfo getFieldTypeInfo(FieldTypeInfoContext context) {
        // No allowed values and no autocomplete URL are advertised to REST clients.
        return new FieldTypeInfo(null, null);
    }

    @Override
    public JsonType getJsonSchema(CustomField customFieldKey) {
        return helper.buildJsonType(getKey(), customFieldKey);
    }

    @Override
    public FieldJsonRepresentation getJsonFromIssue(CustomField customField, Issue issue, boolean needsMove, @Nullable FieldLayoutItem fieldLayoutItem) {
        // The base class supplies the value, null for non-Test-Sets, and the helper turns it into
        // the REST form.
        ExecStatusBarBean beanValue = getValueFromIssue(customField, issue);
        return this.helper.toFieldJsonRepresentation(beanValue);
    }
}
