/*
 * Lists the Xray fields a template can refer to, each with one or more accepted spellings, and
 * answers lookups by name. Two constants are flagged as custom fields and hold an i18n key as
 * their name instead of a plain field name. isXrayCustomField matches these either by a custom
 * field's stored name or by the key's translation in installed English, Spanish, French or German
 * locales.
 */
package com.soldara.raven.document.generator.mapping.xrayfields;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public enum XrayFieldEnum {

  /**
   * The second spelling is also accepted by getByName and isXrayField, while getName returns only
   * the first.
   */
  TEST_STEPS_COUNT("TestStepsCount", "TeststepsCount"),
  TEST_RUNS_COUNT("TestRunsCount", "TestrunsCount"),
  TEST_PLANS_COUNT("TestPlansCount"),
  TESTS_COUNT("TestsCount"),
  PRE_CONDITIONS_COUNT("PreConditionsCount", "PreconditionsCount"),
  TEST_EXECUTIONS_COUNT("TestExecutionsCount"),

  TEST_STEPS("TestSteps"),
  TEST_PLANS("TestPlans"),
  TEST_RUNS("TestRuns"),
  TESTS("Tests"),
  TEST_EXECUTIONS("TestExecutions"),
  PRE_CONDITIONS("PreConditions"),
  OVERALL_EXECUTION_STATUS(true,"view-issue-testexec-tests-section.progressbar.title"),
  TEST_SETS("TestSets"),
  TEST_SETS_COUNT("TestSetsCount"),
  TEST_SETS_STATUS(true,"custom-field.name.testset-status"),
  PRECONDITION("PreCondition"),
  SCENARIO("Scenario"),
  SCENARIO_TYPE("Scenario Type"),
  TEST_RUN_STATUS("TestRunStatus"),
  FOLDER("Folder"),
  TEST_REPOSITORY_PATH("TestRepositoryPath"),

  TEST_VERSIONS("TestVersions"),
  TEST_VERSIONS_COUNT("TestVersionsCount"),


  ;



  /**
   * Holds all accepted spellings; index 0 is the canonical one that getName returns.
   */
  private final String[] name;
  private final boolean isCustomField;

  XrayFieldEnum(final String... name) {
    this.name = name.clone();
    this.isCustomField = false;
  }

  XrayFieldEnum(boolean isCustomField,final String... name) {
    this.name = name.clone();
    this.isCustomField = isCustomField;
  }

  public String[] getNames() {
    // A copy is returned, so a caller that edits the array cannot change the constant's spellings.
    return name.clone();
  }

  public String getName() {
    return name[0];
  }

  public boolean isCustomField() {
    return isCustomField;
  }

  private static final List<String> ourLocales = new ArrayList<>(Arrays.asList("en", "es", "fr", "de"));

  /**
   * Scans the constants in declaration order with exact, case-sensitive matching: "TeststepsCount"
   * gives TEST_STEPS_COUNT, while "teststepscount" gives an empty result.
   */
  public static Optional<XrayFieldEnum> getByName(String name) {
    return Arrays.stream(values())
        .filter(xrayFieldEnum -> Arrays.asList(xrayFieldEnum.getNames())
            .contains(name))
        .findFirst();
  }

  /**
   * Uses the same matching rule as getByName, so it is true exactly when getByName finds a
   * constant.
   */
  public static boolean isXrayField(final String name) {
    return Arrays.stream(values())
        .anyMatch(xrayFieldEnum -> Arrays.asList(xrayFieldEnum.getNames())
            .contains(name));
  }

  public static boolean isXrayCustomField(String customFieldName, MappingManagerService mappingManagerService) {
    Optional<CustomField> customFieldOptional = mappingManagerService.getCustomFieldService().getCustomFieldByName(customFieldName);
    LocaleManager localeManager = mappingManagerService.getLocaleManager();
    I18nHelper.BeanFactory i18nHelperBeanFactory = mappingManagerService.getI18nHelperBeanFactory();
    // Either condition is enough. In the first, a custom field exists under the given name and its
    // stored name equals a flagged key. In the second, the given name equals a flagged key's
    // translation in an installed locale whose language is in ourLocales; this check needs no
    // existing custom field.
    return customFieldOptional.filter(cf ->
            Arrays.stream(values())
                .filter(XrayFieldEnum::isCustomField)
                .anyMatch(xrayFieldEnum -> Objects.equals(xrayFieldEnum.getName(),cf.getName())))
        .isPresent()
        || Arrays.stream(values())
          .filter(XrayFieldEnum::isCustomField)
        .anyMatch(xrayFieldEnum -> localeManager.getInstalledLocales().stream()
              .filter(locale -> ourLocales.contains(locale.getLanguage()))
              .anyMatch(locale -> Objects.equals(customFieldName, i18nHelperBeanFactory.getInstance(locale).getText(xrayFieldEnum.getName()))));
  }
}
