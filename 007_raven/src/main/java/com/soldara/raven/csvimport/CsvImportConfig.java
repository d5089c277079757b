/*
 * Holds the state of a CSV test import in the Jira importer: which CSV headers map to which
 * fields, which project is the target, the date patterns, and numeric ids for values picked during
 * value mapping. The value-mapping helper it builds parses the uploaded file through the shared
 * CsvImporter, so calling it refreshes the importer's rows and headers. updateFieldMappings fills
 * the inherited field mapping and a reverse index from field to headers. setProject must run first
 * so that getProject, getCustomFields and the version and component lookups find the target under
 * the key "project".
 */
package com.soldara.raven.csvimport;

import io.atlassian.fugue.Pair;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.plugins.importer.external.beans.ExternalCustomField;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.plugins.importer.imports.config.ValueMappingHelper;
import com.atlassian.jira.plugins.importer.imports.config.ValueMappingHelperImpl;
import com.atlassian.jira.plugins.importer.imports.importer.AbstractConfigBean2;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soldara.raven.csvimport.mapping.FieldValueMappingDefinition;
import com.soldara.raven.csvimport.web.XrayCSVSetupPage;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.util.CollectionUtils;

public class CsvImportConfig extends AbstractConfigBean2 {
  /**
   * Longest sample value shown in a mapping hint before it is cut; see cutValueIfNecessary.
   */
  private static final int MAX_VALUE_LENGTH = 30;

  /**
   * Two-way index between (mapping id, value key) pairs and the sequential ids handed out by
   * getOrCreateValueId; its inverse view serves getValueKey.
   */
  private final BiMap<Pair<String, String>, Integer> valueIdMap = HashBiMap.create();
  /**
   * Reverse of the field mapping: for each mapped field name, the CSV headers mapped to it. It is
   * rebuilt by updateFieldMappings.
   */
  private final ListMultimap<String, String> fieldNamesByMapping = ArrayListMultimap.create();
  private final CsvImporter importer;
  private final XrayCSVSetupPage setupPage;
  private final CustomFieldManager customFieldManager;
  private final FieldManager fieldManager;
  private final TestRepositoryManager testRepositoryManager;
  private ExternalProject externalProject;
  private boolean mappingEnabled;
  /**
   * refreshImporter passes this same instance to the importer, so pattern changes made here are
   * what the importer reads when it converts values.
   */
  private DateFormatConfig dateFormatConfig;

  private final RavenIssueTypeService issueTypeService;

  public CsvImportConfig(
      @Nonnull CsvImporter importer,
      @Nonnull XrayCSVSetupPage setupPage,
      @Nonnull CustomFieldManager customFieldManager,
      @Nonnull FieldManager fieldManager,
      @Nonnull TestRepositoryManager testRepositoryManager,
      @Nonnull DateFormatConfig dateFormatConfig,
      @Nonnull RavenIssueTypeService issueTypeService
  ) {

    this.importer = importer;
    this.setupPage = setupPage;
    this.fieldManager = fieldManager;
    this.customFieldManager = customFieldManager;
    this.testRepositoryManager = testRepositoryManager;
    this.dateFormatConfig = dateFormatConfig;
    this.issueTypeService = issueTypeService;
  }

  @Override
  public ValueMappingHelper initializeValueMappingHelper() {
    // The helper calls this back to get one mapping definition per CSV header. It re-reads the
    // file using the setup page's path, delimiter and encoding each time, which also replaces the
    // importer's rows.
    return new ValueMappingHelperImpl(
        helper -> {
          List<String> headers = importer.parseHeaders(
              setupPage.getAttachPath(), setupPage.getCsvDelim(), setupPage.getFileEncoding());

          List<FieldValueMappingDefinition> fieldMappingBeans = Lists.newArrayList();
          // With no headers there is nothing to map, so the empty list is returned.
          if (CollectionUtils.isEmpty(headers)) {
            return fieldMappingBeans;
          }
          for (String caption : headers) {
            // Takes any non-blank cell from this header's column across all rows as a sample and
            // cuts it to size. findAny does not promise which row is used, and with no non-blank
            // cell the sample is "".
            String value = importer.getRows().stream()
                .map(e -> e.getValuesMap().get(caption).stream()
                    .filter(text -> !text.isEmpty()).collect(Collectors.toList()))
                .flatMap(Collection::stream).findAny()
                .map(this::cutValueIfNecessary)
                .orElse("");
            // A found sample becomes a hint such as "(e.g. High)"; otherwise the hint is left
            // empty.
            if (StringUtils.isNotEmpty(value)) {
              fieldMappingBeans.add(new FieldValueMappingDefinition(importer, fieldManager, caption,
                  "(e.g. " + value + ")"));
            } else {
              fieldMappingBeans.add(new FieldValueMappingDefinition(importer, fieldManager, caption,
                  ""));
            }
          }
          return fieldMappingBeans;
        }
    );
  }

  /**
   * A value longer than 30 characters keeps its first 30 and gains " ... ", so a 45-character
   * value becomes 30 characters plus the marker. A value of exactly 30 is returned as is.
   */
  private String cutValueIfNecessary(String value) {
    return value.length() > MAX_VALUE_LENGTH ? value.substring(0, MAX_VALUE_LENGTH) + " ... " : value;
  }

  @Override
  public List<String> getExternalProjectNames() {
    // A CSV import has a single external project, under the key "project", which setProject and
    // getProject also use.
    return Lists.newArrayList("project");
  }

  /**
   * Builds a descriptor for each custom field, including the searcher key when the field has one.
   * It then keeps only those that CustomFieldFilter matches against the target project. setProject
   * must have run first.
   */
  public List<ExternalCustomField> getCustomFields() {
    final List<ExternalCustomField> result = Lists.newArrayList();


    final Project jiraProject = getProjectManager().getProjectByCurrentKey(projectKeyMapping.get("project"));
    // The Test Type name filter runs first so that other fields sharing that name do not appear as
    // extra choices.
    for (CustomField customField : filterTestType(customFieldManager.getCustomFieldObjects())) {
      if (customField.getCustomFieldSearcher() != null) {
        result.add(new ExternalCustomField(customField.getId(), customField.getName(),
                customField.getCustomFieldType().getKey(),
                customField.getCustomFieldSearcher().getDescriptor().getCompleteKey()));
      } else {
        result.add(new ExternalCustomField(customField.getId(), customField.getName(),
                customField.getCustomFieldType().getKey(), null));
      }
    }
    final ExternalProject externalProject = new ExternalProject(jiraProject.getName(),
        jiraProject.getKey());
    externalProject.setJiraId(jiraProject.getId());
    final Set<ExternalProject> externalProjects = Sets.newHashSet(externalProject);

    return result.stream().filter(
        externalCustomField -> findCustomField(externalCustomField, externalProjects).isPresent()
    ).collect(Collectors.toList());
  }

  @NotNull
  private static List<CustomField> filterTestType(List<CustomField> customFieldObjects) {
    CustomField testTypeField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
    return customFieldObjects.stream().filter(
        customField -> ! customField.getName().equals(testTypeField.getName()) || customField.equals(
            testTypeField)).collect(
        Collectors.toList());
  }

  private Optional<CustomField> findCustomField(
      ExternalCustomField externalCustomField, Set<ExternalProject> externalProjects) {
    // Returns the first custom field that passes CustomFieldFilter for this descriptor and project
    // set, or empty when none does.
    return Optional.ofNullable(Iterables.getFirst(Iterables.filter(
        customFieldManager.getCustomFieldObjects(),
        new CustomFieldFilter(externalCustomField, externalProjects, customFieldManager, issueTypeService)
    ), null));
  }

  /**
   * Turns the descriptors from getCustomFields back into CustomField objects by id, keeping the
   * order of the custom field manager's list.
   */
  public List<CustomField> getMappableCustomFields() {
    List<ExternalCustomField> externalFields = getCustomFields();
    List<CustomField> allFields = customFieldManager.getCustomFieldObjects();

    Predicate<CustomField> externalFieldExists =
        field -> externalFields.stream().anyMatch(e -> e.getId().equals(field.getId()));

    return allFields.stream()
        .filter(externalFieldExists)
        .collect(Collectors.toList());
  }

  public List<String> getLinkNamesFromDb() {
    return Lists.newArrayList();
  }

  public String getFieldMapping(String entityMappingId) {
    return fieldMapping.get(entityMappingId);
  }

  public CsvImporter getImporter() {
    return importer;
  }

  public Map<String, String> getFieldMappings() {
    return fieldMapping;
  }

  /**
   * Replaces the field mappings with the first value of each entry, or "" when the array is null
   * or empty. The reverse index is rebuilt from the new mappings.
   */
  public void updateFieldMappings(Map<String, String[]> customFields) {
    fieldMapping.clear();
    fieldNamesByMapping.clear();
    // The entries come from a map, so keys are unique and toMap cannot meet a duplicate key;
    // values may repeat.
    Map<String, String> mapping = customFields.entrySet().stream().collect(Collectors.toMap(Entry::getKey, this::toFirstValue));
    fieldMapping.putAll(mapping);
    // Several headers may share one field: {"Title"->["Summary"], "Name"->["Summary"]} gives
    // "Summary" -> [Title, Name]. Entries with a null or empty array all collect under "".
    for(Entry<String, String> e : mapping.entrySet()) {
      fieldNamesByMapping.put(e.getValue(), e.getKey());
    }
  }

  /**
   * Reads only the first element: {"A", "B"} gives "A", while null or {} give "".
   */
  private String toFirstValue(
      @Nonnull Entry<String, String[]> e) {
    return Optional.ofNullable(e.getValue())
        .map(v -> Stream.of(v).findFirst().orElse(""))
        .orElse("");
  }

  @Override
  public Map<String, Map<String, String>> getAvailableFieldMappings(
      ExternalCustomField customField, Set<ExternalProject> plist) {
    return super.getAvailableFieldMappings(customField, plist);
  }

  /**
   * Returns the headers mapped to the given field name, or an empty collection when none are. The
   * data comes from the reverse index built in updateFieldMappings.
   */
  Collection<String> getFieldNames(String name) {
    return fieldNamesByMapping.get(name);
  }

  public Map<String, String> getFieldMappingMap() {
    return fieldMapping;
  }

  /**
   * True when the CSV header is mapped to the given field.
   */
  public boolean isSelectedFieldMapping(String csvHeader, String entityName) {
    // A null entity name is never selected, even when the header has no mapping.
    return entityName != null && entityName.equals(fieldMapping.get(csvHeader));
  }


  /**
   * Hands out ids 0, 1, 2 ... in first-request order, and asking again for a known pair returns
   * its old id. For example, ("Priority","High") gets 0, ("Priority","Low") gets 1, and
   * ("Priority","High") again gets 0. Nothing removes entries, so the next id is always the
   * current size.
   */
  public Integer getOrCreateValueId(String entityMappingId, String key) {
    Pair<String, String> keyPair = Pair.pair(entityMappingId, key);
    if (valueIdMap.containsKey(keyPair)) {
      return valueIdMap.get(keyPair);
    }
    int size = valueIdMap.size();
    valueIdMap.put(keyPair, size);
    return size;
  }

  /**
   * Inverse of getOrCreateValueId; returns null for an id that was never handed out.
   */
  public Pair<String, String> getValueKey(int i) {
    return valueIdMap.inverse().get(i);
  }

  /**
   * True when the value-mapping helper reports at least one field that needs value mapping.
   */
  public boolean hasValueMappingFields() {
    return !getValueMappingHelper().getFieldsForValueMapping().isEmpty();
  }

  /**
   * Returns an empty list, not an error, when no project is set or it cannot be found;
   * getComponents does the same.
   */
  Collection<Version> getVersions() {
    return getProject().map(Project::getVersions).orElse(Collections.emptyList());
  }

  Collection<ProjectComponent> getComponents() {
    return getProject().map(Project::getComponents).orElse(Collections.emptyList());
  }

  public Optional<Project> getProject() {
   // Looks up the project by the value setProject stored, treating it as a current project key;
   // empty if no such project exists.
   return  Optional.ofNullable(getProjectManager().getProjectByCurrentKey(projectKeyMapping.get("project")));
  }

  Map<String, String> getProjectKeyMapping() {
    return this.projectKeyMapping;
  }

  /**
   * Builds a descriptor carrying only the name and key of the target project; empty when
   * getProject finds none.
   */
  public Optional<ExternalProject> toExternalProject() {
    Optional<Project> project = getProject();
    if (project.isPresent()) {
      return Optional.of(new ExternalProject(project.get().getName(), project.get().getKey()));
    } else {
      return Optional.empty();
    }
  }

  public void setProject(String id, String projectName, String originalKey, String providedKey) {
    this.externalProject = new ExternalProject(projectName, id, originalKey, providedKey);
    // The id stored here is what getProject looks up as a current project key.
    projectKeyMapping.put("project", id);
  }

  public boolean isMappingEnabled() {
    return mappingEnabled;
  }

  public void setMappingEnabled(boolean mappingEnabled) {
    this.mappingEnabled = mappingEnabled;
  }

  /**
   * Unlike the date-time setter, this also pushes the config to the importer, which then holds
   * this same instance.
   */
  public void setDatePattern(String datePattern) {
    this.dateFormatConfig.setDatePattern(datePattern);
    refreshImporter();
  }

  public void setDateTimePattern(String dateTimePattern) {
    this.dateFormatConfig.setDateTimePattern(dateTimePattern);
  }

  public String getDatePattern() {
    return this.dateFormatConfig.getDatePattern();
  }

  public String getDateTimePattern() {
    return this.dateFormatConfig.getDateTimePattern();
  }

  public DateFormatConfig getDateFormatConfig() {
    return this.dateFormatConfig;
  }

  public TestRepositoryManager getTestRepositoryManager() {
    return this.testRepositoryManager;
  }

  public CustomFieldManager getCustomFieldManager() {
    return customFieldManager;
  }

  public String getListDelimiter() {
    // The list delimiter comes straight from the setup page, not from this config.
    return this.setupPage.getListDelim();
  }

  private void refreshImporter() {
    this.importer.setDateFormatConfig(getDateFormatConfig());
  }

}
