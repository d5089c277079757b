/*
 * For each requested field name, finds the Jira custom field it refers to. If that field is the
 * Xray test execution status field or the test set status field, the work goes to
 * OverallExecutionStatusMapper or TestSetStatusMapper and their entries are merged. A name equal
 * to the translated overall execution status title in any installed English, Spanish, French or
 * German locale is redirected to the custom field registered under CustomFieldKey.TESTEXEC_STATUS.
 * Any other custom field, and any name with no custom field, adds nothing.
 */
package com.soldara.raven.document.generator.mapping.xraycustomfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.complex.OverallExecutionStatusMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.complex.TestSetStatusMapper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class XrayCustomFieldMapper extends MultiFieldMapper implements FieldMapper {

  private static final String TEST_EXECUTION_STATUS = "custom-field.name.testexec-status";
  /**
   * Compared with Locale.getLanguage(), so an installed en_US or fr_CA locale counts through its
   * language "en" or "fr".
   */
  private static final Set<String> ourLocales = new HashSet<>(Arrays.asList("en", "es", "fr", "de"));

  public XrayCustomFieldMapper(Issue issue, Set<MappingField> fields, MappingManagerService mappingManagerService) {
    super(issue, fields, mappingManagerService);
  }

  @Override
  public Map<String, Object> getMapping() {
    return fields.stream()
        .map(MappingField::getFieldName)
        .flatMap(customField -> {
          I18nHelper.BeanFactory i18nHelperBeanFactory = mappingManagerService.getI18nHelperBeanFactory();
          Optional<CustomField> customFieldOptional;
          // A field named with the exact translated progress bar title in one of those locales
          // takes the first branch; a field named with an ordinary custom field name is looked up
          // by that name in the second.
          if (mappingManagerService.getLocaleManager().getInstalledLocales().stream()
              .filter(locale -> ourLocales.contains(locale.getLanguage()))
              .anyMatch(locale -> Objects.equals(customField, i18nHelperBeanFactory.getInstance(locale).getText(XrayFieldEnum.OVERALL_EXECUTION_STATUS.getName())))) {
            customFieldOptional = mappingManagerService.getCustomFieldService().getCustomFieldByName(CustomFieldKey.TESTEXEC_STATUS.getName());
          }
          else {
            customFieldOptional = mappingManagerService.getCustomFieldService().getCustomFieldByName(customField);
          }
          if (customFieldOptional.isPresent()) {
            CustomField cf = customFieldOptional.get();
            // Which mapper runs depends on the found custom field's name compared with the status
            // names translated by getI18nHelper(), not on the name that was requested.
            if (Objects.equals(cf.getName(), mappingManagerService.getI18nHelper().getText(TEST_EXECUTION_STATUS))) {
              // The stream was mapped to plain names, so the MappingField is found again by name
              // to reach its children; if names repeat, the first match is used.
              Optional<MappingField> mappingField = fields.stream()
                  .filter(f -> Objects.equals(f.getFieldName(), customField)).findFirst();
              return new OverallExecutionStatusMapper(issue, mappingField.get().getFieldName(), mappingField.get().getChildren(), mappingManagerService).getMapping()
                  .entrySet().stream();
            } else if (Objects.equals(cf.getName(), mappingManagerService.getI18nHelper().getText(XrayFieldEnum.TEST_SETS_STATUS.getName()))) {
                Optional<MappingField> mappingField = fields.stream()
                    .filter(f -> Objects.equals(f.getFieldName(), customField)).findFirst();
                return new TestSetStatusMapper(issue,
                    mappingField.get().getFieldName(), mappingField.get().getChildren(), mappingManagerService).getMapping()
                    .entrySet().stream();
            }
            // A custom field exists but its name matches neither status name.
            return Stream.empty();
          }

          // No custom field has this name.
          return Stream.empty();
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }
}
