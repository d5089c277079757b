/*
 * Reads and writes the custom fields that describe tests, preconditions and test executions: test
 * type, automated test type, test steps, test path, precondition type and conditions, and test
 * environments. Most accessors first check the issue's type through the issue type service, then
 * resolve the field by key and read its value. Setters write through the field type cast to
 * EventAwareUpdater, and each AndReindex variant calls its setter and then reindexes the issue.
 * Type options are mapped to TestType by option id, with NONE when no option is set.
 */
package com.soldara.raven.customfield.service.impl;

import static com.soldara.raven.customfield.CustomFieldKey.AUTOMATED_TEST_TYPE;
import static com.soldara.raven.customfield.CustomFieldKey.PRECONDITION_CONDITIONS;
import static com.soldara.raven.customfield.CustomFieldKey.PRECONDITION_TYPE;
import static com.soldara.raven.customfield.CustomFieldKey.TEST_ENVIRONMENTS;
import static com.soldara.raven.customfield.CustomFieldKey.TEST_PATH;
import static com.soldara.raven.customfield.CustomFieldKey.TEST_STEPS;
import static com.soldara.raven.customfield.CustomFieldKey.TEST_TYPE;
import static com.soldara.raven.issuetype.RavenIssueType.PRECONDITION;
import static com.soldara.raven.issuetype.RavenIssueType.SUBTASKTESTEXECUTION;
import static com.soldara.raven.issuetype.RavenIssueType.TESTEXECUTION;
import static com.soldara.raven.model.ScenarioType.UNKNOWN;
import static com.soldara.raven.util.CustomFieldUtil.getCustomField;
import static com.soldara.raven.util.CustomFieldUtil.getCustomFieldSafe;
import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.label.Label;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.customfield.EventAwareUpdater;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRavenCustomFieldValueProvider implements RavenCustomFieldValueProvider {

  private static final Logger logger = LoggerFactory.getLogger(DefaultRavenCustomFieldValueProvider.class);

  private final RavenIssueTypeService issueTypeService;
  private final OptionsManager optionsManager;
  private final IssueIndexService issueIndexService;

  public DefaultRavenCustomFieldValueProvider(RavenIssueTypeService issueTypeService, OptionsManager optionsManager, IssueIndexService issueIndexService) {
    this.issueTypeService = issueTypeService;
    this.optionsManager = optionsManager;
    this.issueIndexService = issueIndexService;
  }

  @Override
  public TestType getTestKind(final Issue issue) {
    issueTypeService.validateIssueOfType(issue, RavenIssueType.TEST);
    // The unchecked cast assumes the test type field holds an Option. A missing field or an unset
    // value reaches toTestKind as null and yields NONE.
    return toTestKind((Option) getCustomFieldValue(getCustomField(TEST_TYPE), issue));
  }


  @Override
  public TestType getTestKindOfVersion(final TestVersion testVersion) {
    // Works from the option id stored on the version rather than from an issue. The id is boxed to
    // Long, looked up in the options manager and mapped to a kind. NONE results when the version
    // has no type or the lookup returns null.
    return ofNullable(testVersion.getTestType())
        .map(Long::valueOf)
        .map(optionsManager::findByOptionId)
        .map(this::toTestKind)
        .orElse(TestType.NONE);
  }

  private TestType toTestKind(final Option testType) {
    if (testType != null) {
      // TestType.forValue maps the option id itself to a kind, so the result depends on the id and
      // not on the option's display text.
      return TestType.forValue(testType.getOptionId());
    }
    logger.debug("Issue of type test does not contain the option of it's type field.");
    return TestType.NONE;
  }

  @Override
  public Option getTestTypeOption(final Issue issue) {
    issueTypeService.validateIssueOfType(issue, RavenIssueType.TEST);
    final CustomField ct = getCustomField(TEST_TYPE);
    return (Option) getCustomFieldValue(ct, issue);
  }

  @Override
  public boolean isManualTest(final Issue issue) {
    return getTestKind(issue) == TestType.MANUAL;
  }

  @Override
  public boolean isManualTestIssue(final Issue issue) {
    // The && short-circuits, so a non-test issue answers false without reaching the test-type
    // validation inside getTestKind.
    return issueTypeService.isTest(issue) && getTestKind(issue) == TestType.MANUAL;
  }

  @Override
  public void setAutomatedTestType(final Issue issue, final Long value) {
    issueTypeService.validateIssueOfType(issue, RavenIssueType.TEST);
    final CustomField customField = getCustomField(AUTOMATED_TEST_TYPE);
    // A missing automated test type field makes this a silent no-op, whereas setTestType logs an
    // error in the same case.
    if (customField == null) {
      return;
    }
    EventAwareUpdater cfType = (EventAwareUpdater) customField.getCustomFieldType();
    cfType.updatePersistedValue(customField, issue, value);
  }

  @Override
  public void setAutomatedTestTypeAndReindex(final Issue issue, final Long value) {
    setAutomatedTestType(issue, value);
    issueIndexService.reindexIssue(issue, false, false);
  }

  @Override
  public Optional<Option> getOptionValue(final CustomFieldKey customFieldKey, final Issue issue) {
    // Yields the field's configured default option, not the value currently set on the issue.
    Optional<CustomField> customField = getCustomFieldSafe(customFieldKey);

    if (!customField.isPresent()) {
      logger.error("Custom field not found");
      return empty();
    }

    return getDefaultOption(customField.get(), issue);
  }

  @Override
  public void setTestType(final Issue issue, final Option value) {
    final CustomField customField = getCustomField(TEST_TYPE);
    if (customField == null) {
      logger.error("Test type custom field was not found");
      return;
    }
    EventAwareUpdater cfType = (EventAwareUpdater) customField.getCustomFieldType();
    // Only the option id is stored, and a null option is passed through as a null id.
    cfType.updatePersistedValue(customField, issue, null != value ? value.getOptionId() : null);
  }

  @Override
  public void setTestTypeAndReindex(final Issue issue, final Option value) {
    setTestType(issue, value);
    issueIndexService.reindexIssue(issue, false, false);
  }

  @Override
  public Optional<Option> findOptionById(final long optionId) {
    // Wraps the manager's lookup so an unknown option id gives an empty Optional instead of null.
    return ofNullable(optionsManager.findByOptionId(optionId));
  }

  private Optional<Option> getDefaultOption(final CustomField customField, final Issue issue) {
    // Uses the config relevant to the issue when one is given and the global context otherwise, so
    // a null issue still yields the field's global default.
    final FieldConfig config = ofNullable(issue).map(customField::getRelevantConfig).orElseGet(() -> customField.getRelevantConfig(IssueContext.GLOBAL));

    // A default that is absent, or is not an Option, gives an empty result rather than a cast
    // failure.
    return ofNullable(customField.getCustomFieldType())
        .map(type -> type.getDefaultValue(config))
        .filter(Option.class::isInstance)
        .map(Option.class::cast);
  }

  @Override
  public ScenarioType getStatusFromField(final Issue testIssue, final CustomField statusField) {
    // Unlike the other readers, this takes the field from the caller and does no issue type check.
    final Option status = (Option) statusField.getValue(testIssue);

    if (status == null) {
      return UNKNOWN;
    }

    String statusString = status.getValue();
    if (StringUtils.isEmpty(statusString)) {
      return UNKNOWN;
    }

    // The option text is upper-cased before the name lookup, so the match does not depend on the
    // case the option was entered in.
    return ScenarioType.forName(statusString.toUpperCase());
  }

  @Override
  public String getTestSteps(final Issue issue) {
    issueTypeService.validateIssueOfType(issue, RavenIssueType.TEST);

    final CustomField testStepsCustomField = getCustomField(TEST_STEPS);
    // Reads straight from the issue, so a missing field does not go through the warning in
    // getCustomFieldValue.
    return (String) issue.getCustomFieldValue(testStepsCustomField);
  }

  @Override
  public void setTestSteps(final Issue issue, final String value) {
    issueTypeService.validateIssueOfType(issue, RavenIssueType.TEST);

    final CustomField customField = getCustomField(TEST_STEPS);
    if (customField == null) {
      logger.error("Cucumber custom field was not found");
      return;
    }
    EventAwareUpdater cfType = (EventAwareUpdater) customField.getCustomFieldType();
    cfType.updatePersistedValue(customField, issue, value);
  }

  @Override
  public void setTestStepsAndReindex(final Issue issue, final String value) {
    setTestSteps(issue, value);
    issueIndexService.reindexIssue(issue, false, false);
  }

  @Override
  public String getTestPath(final Issue issue) {
    issueTypeService.validateIssueOfType(issue, RavenIssueType.TEST);

    final CustomField customField = getCustomField(TEST_PATH);
    // Like getTestSteps, this reads the value from the issue directly rather than through the
    // null-guarding helper.
    return (String) issue.getCustomFieldValue(customField);
  }

  @Override
  public void setTestPath(final Issue issue, final String value) {
    issueTypeService.validateIssueOfType(issue, RavenIssueType.TEST);

    final CustomField customField = getCustomField(TEST_PATH);
    if (customField == null) {
      logger.error("Generic custom field was not found");
      return;
    }
    EventAwareUpdater cfType = (EventAwareUpdater) customField.getCustomFieldType();
    cfType.updatePersistedValue(customField, issue, value);
  }

  @Override
  public void setTestPathAndReindex(final Issue issue, final String value) {
    setTestPath(issue, value);
    issueIndexService.reindexIssue(issue, false, false);
  }

  @Override
  public String getPreconditionConditions(Issue issue) {
    issueTypeService.validateIssueOfType(issue, PRECONDITION);
    CustomField customField = getCustomField(PRECONDITION_CONDITIONS);
    return (String) issue.getCustomFieldValue(customField);
  }

  @Override
  public TestType getPreconditionKind(Issue issue) {
    issueTypeService.validateIssueOfType(issue, PRECONDITION);

    final CustomField ct = getCustomField(CustomFieldKey.PRECONDITION_TYPE);
    final Option cttype = (Option) getCustomFieldValue(ct, issue);
    if (cttype != null) {
      Long id = cttype.getOptionId();
      // An option without an id falls through to the warning and NONE, the same as a missing
      // option.
      if (id != null) {
        return TestType.forValue(id);
      }
    }
    logger.warn("Issue of type Pre-Condition does not contain the option of it's type field.");
    return TestType.NONE;
  }

  @Override
  public boolean isCucumberPrecondition(Issue issue) {
    return getPreconditionKind(issue) == TestType.CUCUMBER;
  }

  @Override
  public boolean isManualPrecondition(Issue issue) {
    return getPreconditionKind(issue) == TestType.MANUAL;
  }

  @Override
  public boolean isGenericPrecondition(Issue issue) {
    return getPreconditionKind(issue) == TestType.GENERIC;
  }

  @Override
  public Option getPreconditionTypeOption(Issue issue) {
    issueTypeService.validateIssueOfType(issue, PRECONDITION);
    final CustomField ct = getCustomField(PRECONDITION_TYPE);
    return (Option) getCustomFieldValue(ct, issue);
  }

  @Override
  public boolean isGenericTest(Issue issue) {
    return getTestKind(issue) == TestType.GENERIC;
  }

  @Override
  public boolean isCucumberTest(Issue issue) {
    return getTestKind(issue) == TestType.CUCUMBER;
  }

  @Override
  public boolean isOtherTest(Issue issue) {
    // Counting both OTHER and NONE means a test with no type option set is also treated as other.
    return getTestKind(issue) == TestType.OTHER || getTestKind(issue) == TestType.NONE;
  }

  @Override
  public boolean isUnclassifiedTest(Issue issue) {
    TestType testKind = getTestKind(issue);
    // Covers the same kinds as isOtherTest, plus GENERIC.
    return testKind == TestType.GENERIC || testKind == TestType.NONE || testKind == TestType.OTHER;
  }

  @Override
  public TestType getTestKindForRun(TestRun testRun, Issue testIssue) {
    // When the run carries a test memento, the type recorded there, looked up by its legacy name,
    // takes precedence over the issue's current type option.
    if (testRun.getTestMemento() != null) {
      return TestType.getKindByLegacyName(testRun.getTestMemento().getType());
    }

    return getTestKind(testIssue);
  }

  @Override
  public Set<Label> getTestEnvironments(Issue issue) {
    issueTypeService.validateIssueOfType(issue, TESTEXECUTION, SUBTASKTESTEXECUTION);

    // Unchecked cast: the environments field is expected to hold a set of labels, and a missing
    // field gives null.
    return (Set<Label>) getCustomFieldValue(getCustomField(TEST_ENVIRONMENTS), issue);
  }

  @Override
  public String getTestTypeName(final Issue issue) {
    // Returns the option's display text rather than a TestType. A missing field and an unset value
    // both fall back to the name of NONE.
    return getCustomFieldSafe(TEST_TYPE)
        .map(customField -> ((Option) customField.getValue(issue)))
        .map(Option::getValue)
        .orElse(TestType.NONE.getName());
  }

  @Nullable
  private Object getCustomFieldValue(final CustomField customField, Issue issue) {
    if (customField == null) {
      logger.warn("Xray Custom Field does not exist!");
      return null;
    }
    return customField.getValue(issue);
  }

}
