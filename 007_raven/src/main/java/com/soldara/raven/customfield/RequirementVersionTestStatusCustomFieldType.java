/*
 * Builds a read-only, computed value for requirement issues: one test-status count per requirement
 * version, or a single count with no version. The counts come from the coverage service.
 * loadValueFromIssue produces that list only for eligible issues whose project ID is configured
 * and which no excluded label or status rules out. createRequirementStatusBarBean reads the
 * field's current value back and turns each count into a status bean through the bean factory.
 * Those beans feed the Velocity parameters and the REST JSON. Single counts are stored as Gson
 * JSON strings.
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
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.version.Version;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.bean.RequirementStatusBean;
import com.soldara.raven.customfield.bean.RequirementStatusBeanFactory;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.requirement.RequirementStatusCount;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.requirement.scope.VersionScope;
import com.soldara.raven.service.RequirementService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RequirementVersionTestStatusCustomFieldType extends RequestCachedCalculatedCFType<Collection<RequirementStatusCount>, RequirementStatusCount> implements RestAwareCustomFieldType {

  /**
   * Stateless Gson instance shared by all instances for the singular-object JSON conversions at
   * the end of the class.
   */
  private static final Gson gson = new Gson();
  private final RequirementService requirementService;
  private final RavenConfigurationService configurationService;
  private final CachedRequirementCoverageService requirementCoverageService;

  private final RequirementStatusBeanFactory statusBeanFactory;
  private final TestExecutionScopeFactory testExecutionScopeFactory;

  public RequirementVersionTestStatusCustomFieldType(RequirementService requirementService,
                                                     RavenConfigurationService configurationService,
                                                     CachedRequirementCoverageService requirementCoverageService,
                                                     RequirementStatusBeanFactory statusBeanFactory,
                                                     TestExecutionScopeFactory testExecutionScopeFactory) {
    this.requirementService = requirementService;
    this.configurationService = configurationService;
    this.requirementCoverageService = requirementCoverageService;
    this.statusBeanFactory = statusBeanFactory;
    this.testExecutionScopeFactory = testExecutionScopeFactory;
  }

  /**
   * Return the value of the CustomField
   *
   * @param customField the custom field
   * @param issue       the issue
   * @return <code>null</code> if the issue is not eligible, its project is not configured,
   * or it is excluded by one of its labels or its status.
   * Otherwise one status count per requirement version, or a single count without a version
   * when the requirement has no versions.
   */
  @Override
  public Collection<RequirementStatusCount> loadValueFromIssue(CustomField customField, Issue issue) {
    if (!isEligibleIssue(issue)) {
      return null;
    }

    // Project IDs are configured as strings, so the numeric ID is converted first: project 10000
    // must appear as "10000".
    if (configurationService.getRequirementStatusProjectIds().contains(Long.toString((issue.getProjectObject().getId())))) {
      boolean showInCF = true;
      // check the labels
      final Set<String> labelsNotAccepted = Sets.newHashSet(configurationService.getExcludedRequirementLabels());
      // The loop stops at the first matching label; a single excluded label is enough to hide the
      // value.
      for (Label label : issue.getLabels()) {
        if (labelsNotAccepted != null && labelsNotAccepted.contains(label.getLabel())) {
          showInCF = false;
          break;
        }
      }
      List<com.atlassian.jira.issue.status.Status> excludedJiraStatuses = configurationService.getExcludedRequirementStatuses();
      if (!excludedJiraStatuses.isEmpty()) {
        // The status check runs even after a label already excluded the issue; either test alone
        // sets showInCF to false.
        if (excludedJiraStatuses.contains(issue.getStatus())) {
          showInCF = false;
        }
      }

      if (showInCF) {
        // Each version becomes its own scope, and the results keep the order of the versions list:
        // versions [A, B] give [count(A), count(B)].
        List<Version> versions = requirementService.getRequirementStatusCFVersions(issue);
        if (!versions.isEmpty()) {
          return versions.stream()
              .map(version -> testExecutionScopeFactory.createVersionScope(version))
              .map(scope -> getValue(issue, scope))
              .collect(Collectors.toList());
        } else {
          // With no versions, the count is still computed once, using a scope built from a null
          // version, so the field shows a single value rather than nothing.
          VersionScope scope = testExecutionScopeFactory.createVersionScope((Version) null);
          return Lists.newArrayList(getValue(issue, scope));
        }
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * @return decorated RequirementStatusCount
   */
  public RequirementStatusCount getValue(Issue issue, VersionScope scope) {
    // The count's string form is delegated to the status bean built from it, so the count's text
    // matches the bean's text used in rendering.
    return requirementCoverageService.getStatusCount(issue, scope)
        .withToStringTrait(s -> statusBeanFactory.createBean(s).toString());
  }

  /**
   * Builds the beans from the value currently held by the CF (see #loadValueFromIssue)
   */
  public List<RequirementStatusBean> createRequirementStatusBarBean(Issue issue, CustomField customField) {
    List<RequirementStatusBean> requirementStatusBeans = new ArrayList<>();


    // Unchecked cast: the value is expected to be the List built by loadValueFromIssue, through
    // Collectors.toList or Lists.newArrayList.
    List<RequirementStatusCount> testStatusCounts = (List<RequirementStatusCount>) customField.getValue(issue);
    if (testStatusCounts != null) {
      if (!testStatusCounts.isEmpty()) {
        for (RequirementStatusCount testStatusCount : testStatusCounts) {
          requirementStatusBeans.add(statusBeanFactory.createBean(testStatusCount));
        }
      }
    } else {
      // A null value yields an immutable empty list, while a non-null value yields a mutable
      // ArrayList; callers should not add to the result.
      requirementStatusBeans = Collections.emptyList();
    }
    return requirementStatusBeans;
  }

  /**
   * Based on issue not null, is created and if is Requirement
   *
   * @param issue the issue used as criterion to check if it is an eligible issue for this cf
   * @return true if eligible
   */
  private boolean isEligibleIssue(Issue issue) {
    // Checks run left to right, so the requirement-type lookup is reached only for a non-null
    // issue that has already been created.
    return (issue != null && issue.isCreated() && requirementService.isRequirementIssue(issue));
  }

  /******************************** Decoration Methods ***********************************/

  /**
   * Used to decorate the Velocity Rendering of the CF
   */
  @Override
  @Nonnull
  public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
    Map<String, Object> map = super.getVelocityParameters(issue, field, fieldLayoutItem);
    // Ineligible issues get the base parameters without "statuses" or "renderedValue", so the
    // template must cope with both keys being absent.
    if (!isEligibleIssue(issue)) {
      return map;
    }
    List<RequirementStatusBean> statuses = createRequirementStatusBarBean(issue, field);
    map.put("statuses", statuses);

    // Beans are joined with a comma and a space: beans rendering "A" and "B" give "A, B"; no beans
    // give an empty string.
    String renderedValue = statuses.stream()
        .map(bean -> bean.toString())
        .collect(Collectors.joining(", "));
    map.put("renderedValue", renderedValue);
    return map;
  }

  @Override
  public FieldTypeInfo getFieldTypeInfo(FieldTypeInfoContext fieldTypeInfoContext) {
    // Advertises neither allowed values nor an autocomplete URL for this computed field.
    return new FieldTypeInfo(null, null);
  }

  @Override
  public JsonType getJsonSchema(CustomField customField) {
    // The REST schema declares type "any", tagged with this type's key and the field's numeric ID.
    return JsonTypeBuilder.custom("any", getKey(), customField.getIdAsLong());
  }

  /**
   * Builds the REST json of the CF from its status beans.
   */
  @Override
  public FieldJsonRepresentation getJsonFromIssue(CustomField customField, Issue issue, boolean renderedVersionRequested, @Nullable FieldLayoutItem fieldLayoutItem) {
    // The REST value is the same bean list used for rendering, and it is empty when the field
    // holds no value.
    List<RequirementStatusBean> requirementStatusBeans = createRequirementStatusBarBean(issue, customField);
    JsonData jsonData = new JsonData(requirementStatusBeans);
    return new FieldJsonRepresentation(jsonData);
  }

  /**
   * To be used for the Serialization and Deserialization
   */
  @Override
  public String getStringFromSingularObject(RequirementStatusCount count) {
    // Null passes through as null in both directions; otherwise a count round-trips through Gson
    // as JSON.
    if (count != null) {
      return gson.toJson(count);
    }
    return null;
  }

  @Override
  public RequirementStatusCount getSingularObjectFromString(String value) throws FieldValidationException {
    if (value != null) {
      return gson.fromJson(value, RequirementStatusCount.class);
    }
    return null;
  }

}
