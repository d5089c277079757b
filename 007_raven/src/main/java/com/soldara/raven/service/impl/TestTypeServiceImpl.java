/*
 * Finds options of the test type custom field in a project's field configuration.
 * findTestTypeOptions returns empty when the field cannot be found. The value-based lookups
 * instead throw BeanImportException with a localised message when the custom field or a matching
 * option is missing.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.exception.BeanImportException;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.model.TestType;
import com.soldara.raven.service.TestTypeService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestTypeServiceImpl implements TestTypeService {

    private final Logger logger = LoggerFactory.getLogger(TestTypeServiceImpl.class);

    private final OptionsManager optionsManager;
    private final I18nHelper i18nHelper;

    public TestTypeServiceImpl(OptionsManager optionsManager, I18nHelper i18nHelper) {
        this.optionsManager = optionsManager;
        this.i18nHelper = i18nHelper;
    }

    /**
     * The context has the project id and a null issue type, so the field's configuration for the
     * project as a whole is used.
     */
    @Override
    public Optional<Options> findTestTypeOptions(long projectId) {
        CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
        if (customField == null) {
            logger.error("Could not find Test Type Custom Field");
            return Optional.empty();
        }
        FieldConfig fieldConfig = customField.getRelevantConfig(new IssueContextImpl(projectId, null));
        // A null options result from the manager becomes an empty Optional.
        return Optional.ofNullable(optionsManager.getOptions(fieldConfig));
    }

    /**
     * The test type's value is matched by its string form against the TEST_TYPE field's options.
     */
    @Override
    public Option findTestTypeOption(Project project, TestType testType) {
        return findTestTypeOptionByValue(project, testType.getValue().toString(), CustomFieldKey.TEST_TYPE);
    }

    /**
     * The custom field key comes from the caller rather than being fixed to TEST_TYPE; option
     * values are compared exactly, and the first match wins.
     */
    @Override
    public Option findTestTypeOptionByValue(Project project, String valueString, CustomFieldKey testTypeKey) throws BeanImportException {
        FieldConfig fieldConfig = getCustomField(testTypeKey)
                .getRelevantConfig(new IssueContextImpl(project.getId(), null));
        Stream<Option> testTypeOptions = optionsManager.getOptions(fieldConfig).stream();

        return testTypeOptions.filter(option -> Objects.equals(option.getValue(), valueString)).findFirst()
                .orElseThrow(() -> new BeanImportException(i18nHelper.getText("raven.import-exec-results.invalid-test-type", valueString)));
    }

    /**
     * Never returns null: a key with no custom field throws BeanImportException naming the field.
     */
    @NotNull
    protected CustomField getCustomField(CustomFieldKey customFieldKey) {
        return CustomFieldUtil.getCustomFieldSafe(customFieldKey)
                .orElseThrow(() -> new BeanImportException(i18nHelper.getText("raven.import-exec-results.invalid-custom-field", customFieldKey.getFieldName())));
    }
}
