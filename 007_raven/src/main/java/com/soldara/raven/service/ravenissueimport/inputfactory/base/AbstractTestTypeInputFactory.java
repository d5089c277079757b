/*
 * Extends the issue input factory with handling for the Test Type select custom field, for issue
 * types whose subclasses decide which test types are allowed. applyTestType is meant to run after
 * the parameters are built: it leaves them alone when the field does not exist. When a value is
 * already present, it checks that value as an option ID. Otherwise it writes the option matching a
 * default test type. Each outcome is reported as an optional error collection, empty on success.
 */
package com.soldara.raven.service.ravenissueimport.inputfactory.base;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.ravenissueimport.helper.JsonInfoObjectParser;
import com.soldara.raven.util.CustomFieldUtil;

import java.text.MessageFormat;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTestTypeInputFactory extends AbstractIssueInputFactory
{
    private static final Logger LOG = LoggerFactory.getLogger(AbstractTestTypeInputFactory.class);

    protected AbstractTestTypeInputFactory(IssueService issueService, RavenIssueTypeService issueTypeService, RavenIssueType issueType,
                                           JsonInfoObjectParser jsonInfoParser, OptionsManager optionsManager, I18nHelper i18nHelper)
    {
        super(issueService, issueTypeService, issueType, jsonInfoParser, optionsManager, i18nHelper);
    }

    /**
     * Sets the Test Type custom field, if present. An explicitly provided option ID is validated;
     * otherwise the default test type is applied
     */
    protected Optional<ErrorCollection> applyTestType(Project project,
                                                      IssueInputParameters issueInputParameters, TestType defaultTestType)
    {
        // Try to get the Test Type CF
        Optional<CustomField> customField = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE);

        // Not available
        if(!customField.isPresent())
        {
            // A missing Test Type field is not an error; the parameters are returned without a
            // test type.
            LOG.debug("Not setting the Test Type CF. CF not found");
            return Optional.empty();
        }

        // Check if the actual value is present
        String[] currentValue = issueInputParameters.getCustomFieldValue(customField.get().getIdAsLong());
        // A value here came from the caller, for example from the JSON info file, and takes
        // precedence over the default.
        if(ArrayUtils.isNotEmpty(currentValue))
        {
            // Only the first value is used; the rest are logged and otherwise ignored.
            if(currentValue.length > 1)
            {
                LOG.warn("More than one value provided for Test Type. Assuming {}", currentValue[0]);
            }


            // isDigits accepts only plain digits, so "12a", "-3" and "1.0" are all rejected before
            // parsing.
            if(!NumberUtils.isDigits(currentValue[0]))
            {
                LOG.debug("Custom field value {} is not numeric. Expected a  numeric ID.", currentValue[0]);

                final String msg = MessageFormat.format("The custom field value {0} is not numeric. Expected a numeric ID.", currentValue[0]);

                return singleErrorOptional(msg);
            }

            long optionId = Long.parseLong(currentValue[0]);

            // The parsed ID is checked against the project's options rather than trusted, for
            // example "10100" must be one of the option IDs configured for that project.
            return applyTestTypeById(project, customField.get(), issueInputParameters, optionId);
        }

        // Apply the default test type
        return applyTestTypeValue(project, customField.get(), issueInputParameters, defaultTestType);
    }

    private Optional<ErrorCollection> applyTestTypeById(@Nonnull Project project, @Nonnull CustomField customField,
                                                        @Nonnull IssueInputParameters issueInputParameters, long optionId)
    {
        // Only options in the project's context count; a global-only option is not found here.
        Optional<Long> foundOptionId = findOptionIdInProject(project, customField, optionId);

        if(foundOptionId.isPresent())
        {
            // Optional.map turns a null result of TestType.forValue into an empty optional, so an
            // option ID with no matching test type fails the check, as does one that the
            // subclass's isValidTestType rejects.
            if(foundOptionId.map(TestType::forValue).filter(this::isValidTestType).isPresent())
            {
                // Explicit, just add it as is
                issueInputParameters.addCustomFieldValue(customField.getIdAsLong(), String.valueOf(optionId));
                return Optional.empty();
            }

            LOG.debug("{}: the provided Test Type {} is not valid for Cucumber Tests", customField.getId(), foundOptionId.get());

            // Errors here have no reason attached, unlike the SERVER_ERROR results in
            // applyTestTypeValue.
            return singleErrorOptional(MessageFormat.format("{0}: the provided Test Type {1} is not valid for Cucumber Tests",
                    customField.getId(), foundOptionId.get()));
        }

        // Reached when the digits parse but name no option in the project's configuration.
        LOG.debug("{}: no value found for option ID {}", customField.getId(), optionId);

        return singleErrorOptional(MessageFormat.format("{0}: no value found for option ID {1}",
                customField.getId(), optionId));
    }

    /*
     * Finds the option matching the given test type in the project and sets its ID on the custom field
     */
    private Optional<ErrorCollection> applyTestTypeValue(@Nonnull Project project, @Nonnull CustomField customField,
                                                         @Nonnull IssueInputParameters issueInputParameters, @Nonnull TestType testType)
    {
        // Get option ID
        Optional<Option> option = optionsManager.getOptions(
                customField.getRelevantConfig(new IssueContextImpl(project.getId(), null))
        ).stream().filter(opt -> TestType.forValue(opt.getOptionId()) == testType).findFirst();

        // The default test type is not passed through isValidTestType; the only requirement is
        // that the project's configuration has an option for it.
        if(!option.isPresent())
        {
            LOG.error("Option for Test Type {} not found", testType.getName());
            // A missing default option points to field configuration rather than bad input, hence
            // SERVER_ERROR and a translated message.
            String msg = i18nHelper.getText("import-service.create-new-test.no-test-type", testType.getName());
            return Optional.of(new SimpleErrorCollection(msg, ErrorCollection.Reason.SERVER_ERROR));
        }

        Long id = option.get().getOptionId();
        // An option can match and still have a null ID, so this check guards the String.valueOf
        // below from writing "null".
        if(id == null)
        {
            final String msg = "Option ID not found";
            LOG.error(msg);
            return Optional.of(new SimpleErrorCollection(msg, ErrorCollection.Reason.SERVER_ERROR));
        }

        // The ID is written as its decimal string, the same form an explicit value takes in
        // applyTestTypeById.
        issueInputParameters.addCustomFieldValue(customField.getIdAsLong(), String.valueOf(id));

        return Optional.empty();
    }

    /**
     * Valid test types for this issue type
     */
    protected abstract boolean isValidTestType(@Nonnull TestType testType);
}
