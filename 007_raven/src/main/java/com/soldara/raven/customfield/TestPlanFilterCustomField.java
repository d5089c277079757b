/*
 * Stores and shows which saved search filter drives a dynamic test plan. The filter id is kept in
 * a repository keyed by issue id, not in the field's own value store. On create and edit,
 * validateFromParams checks the submitted id, then createValue or updateValue writes it through
 * the dynamic test plan service; a blank or -1 value means a static plan. Cloning passes through
 * getCloneValue, which tags the value so that createValue sends it to the cloned-plan upsert
 * instead. Reads go back to the repository for the screen, the filter name and the REST JSON.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.impl.rest.TextCustomFieldOperationsHandler;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfo;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext;
import com.atlassian.jira.issue.fields.rest.RestAwareCustomFieldType;
import com.atlassian.jira.issue.fields.rest.RestCustomFieldTypeOperations;
import com.atlassian.jira.issue.fields.rest.RestFieldOperationsHandler;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.fields.rest.json.JsonTypeBuilder;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.dynamictestplan.DynamicTestPlanManager;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.dynamictestplan.TestPlanType;
import com.soldara.raven.model.TestPlanFilter;
import com.soldara.raven.repository.dynamictestplan.TestPlanFilterRepository;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.util.UserUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/** Custom field that holds the filter id that will feed the dynamic test plan */
public class TestPlanFilterCustomField
    extends AbstractCustomFieldType<String, String>
    implements RestAwareCustomFieldType, RestCustomFieldTypeOperations {

  private static final Logger logger = LoggerFactory.getLogger(TestPlanFilterCustomField.class);

  /**
   * Marker for no filter: it is the fallback id when the issue has no row, and createValue and
   * updateValue compare against its text form "-1" to mean a static plan.
   */
  private static final long NO_FILTER_ID = -1L;
  /**
   * Tag added by getCloneValue and removed by createValue, which uses its presence alone to choose
   * the cloned-plan upsert.
   */
  private static final String CLONE_ISSUE_OPERATION_PREFIX = "_clone_issue_operation_";
  /**
   * Implicit parameter value that can arrive among the submitted values next to the real id;
   * filterRealValues drops it so it is never read as a filter id.
   */
  private static final String TEST_PLAN_FILTER_KEY = "RAVEN_TEST_PLAN_FILTER";

  private final DynamicTestPlanService dynamicTestPlanService;
  private final TestPlanFilterRepository testPlanFilterRepository;
  private final SearchRequestService searchRequestService;
  private final I18nHelper i18nHelper;
  private final RavenIssueTypeService ravenIssueTypeService;
  private final EnterpriseService enterpriseService;
  private final DynamicTestPlanManager dynamicTestPlanManager;
  private final IssueManager issueManager;

  public TestPlanFilterCustomField(
      DynamicTestPlanService dynamicTestPlanService,
      TestPlanFilterRepository testPlanFilterRepository,
      SearchRequestService searchRequestService,
      I18nHelper i18nHelper,
      RavenIssueTypeService ravenIssueTypeService,
      EnterpriseService enterpriseService,
      DynamicTestPlanManager dynamicTestPlanManager,
      IssueManager issueManager) {
    this.dynamicTestPlanService = dynamicTestPlanService;
    this.testPlanFilterRepository = testPlanFilterRepository;
    this.searchRequestService = searchRequestService;
    this.i18nHelper = i18nHelper;
    this.ravenIssueTypeService = ravenIssueTypeService;
    this.enterpriseService = enterpriseService;
    this.dynamicTestPlanManager = dynamicTestPlanManager;
    this.issueManager = issueManager;
  }

  @Override
  public String getStringFromSingularObject(String value) {
    return value;
  }

  @Override
  public String getSingularObjectFromString(String str) throws FieldValidationException {
    return str;
  }

  /**
   * Returns no affected issue ids and does nothing, because filter rows live in the repository
   * rather than in the field's value store.
   */
  @Override
  public Set<Long> remove(final CustomField field) {
    return Collections.emptySet();
  }

  /** Validate if the value coming from the create/edit screen is valid */
  @Override
  public void validateFromParams(
      final CustomFieldParams params, final ErrorCollection errorCollection, FieldConfig config) {
    logger.debug("Validate values from parameters");

    final String customFieldId = config.getFieldId();

    // First non-blank submitted value after the implicit key is dropped; null means nothing real
    // was submitted.
    String newFilterIdStr = firstFilterValue(params.getValuesForNullKey());
    // allow blank values so that the user can remove the configuration if they want to (the save
    // method will do the removal if it receives a blank).
    if (newFilterIdStr == null) {
      return;
    }

    // Only plain digit strings pass, so "12a", " 12" and even "-1" (the sign fails isDigits) get
    // the must-be-filter-id error here.
    Optional<Long> newFilterIdOptional = parseFilterId(newFilterIdStr);
    if (!newFilterIdOptional.isPresent()) {
      errorCollection.addError(
          customFieldId,
          i18nHelper.getText("dynamic-testplans.customfield.value-must-be.filter-id"),
          ErrorCollection.Reason.VALIDATION_FAILED);
      return;
    }

    // retrieve the current filter id for the custom field (if any)
    // first retrieve the issue id
    Optional<Long> issueId = getFilterIdFromParams(params);
    if (issueId.isPresent()) {
      long newFilterId = newFilterIdOptional.get();
      validateFilterChange(errorCollection, customFieldId, issueId.get(), newFilterId);
    } else { // only check if the filter exists for the issue
      long newFilterId = newFilterIdOptional.get();
      validateFilterExists(errorCollection, customFieldId, newFilterId);
    }
  }

  /**
   * Existence is checked first and the method returns on failure, so the max-tests check runs only
   * for a filter that exists and at most one error is added.
   */
  private void validateFilterExists(
      ErrorCollection errorCollection, String customFieldId, long newFilterId) {
    if (!dynamicTestPlanService.filterExists(newFilterId)) {
      errorCollection.addError(
          customFieldId,
          i18nHelper.getText("dynamic-testplans.resource.filter-not-found", newFilterId),
          ErrorCollection.Reason.VALIDATION_FAILED);
      return;
    }
    if (dynamicTestPlanService.exceedsMaxTests(newFilterId)) {
      errorCollection.addError(
          customFieldId,
          i18nHelper.getText("dynamic-testplans.resource.filter-results-exceed-max-tests"),
          ErrorCollection.Reason.VALIDATION_FAILED);
    }
  }

  /**
   * Same two checks as validateFilterExists, but skipped when the submitted id equals the one
   * stored for the issue, so re-saving an unchanged filter passes even if it has since been
   * deleted or grown past the limit. Example: stored 42, submitted 42 returns at once; submitted
   * 43 runs both checks.
   */
  private void validateFilterChange(
      ErrorCollection errorCollection, String customFieldId, long issueId, long newFilterId) {
    Optional<Long> currentFilterId =
        testPlanFilterRepository.findByIssueId(issueId).map(TestPlanFilter::getFilterId);

    // filter not changed, no need to validate
    if (currentFilterId.isPresent() && currentFilterId.get() == newFilterId) {
      logger.debug("The value is the same as previous, so nothing to update");
      return;
    }

    // validate the filter exists on JIRA
    if (!dynamicTestPlanService.filterExists(newFilterId)) {
      errorCollection.addError(
          customFieldId,
          i18nHelper.getText("dynamic-testplans.resource.filter-not-found", newFilterId),
          ErrorCollection.Reason.VALIDATION_FAILED);
      return;
    }

    // validate the filter results do not exceed the maximum number of tests
    if (dynamicTestPlanService.exceedsMaxTests(newFilterId)) {
      errorCollection.addError(
          customFieldId,
          i18nHelper.getText("dynamic-testplans.resource.filter-results-exceed-max-tests"),
          ErrorCollection.Reason.VALIDATION_FAILED);
    }
  }

  /**
   * Optional.of throws on null, so callers must pass a non-null value; validateFromParams returns
   * early on null first. Example: "42" gives 42, while "4.2" is filtered out and gives empty.
   */
  private Optional<Long> parseFilterId(final Object newFilterIdStr) {
    return Optional.of(newFilterIdStr)
        .map(Object::toString)
        .filter(NumberUtils::isDigits)
        .map(Long::valueOf);
  }

  /**
   * Reads the internal issue id key, not a filter id: "10010" becomes 10010, and a missing key
   * gives empty.
   */
  private Optional<Long> getFilterIdFromParams(final CustomFieldParams params) {
    return Optional.ofNullable(params.getFirstValueForKey("com.atlassian.jira.internal.issue_id"))
        .map(String::valueOf)
        .map(Long::valueOf);
  }

  /** Retrieve the values that will be shown on the screen */
  @NotNull
  @Override
  public Map<String, Object> getVelocityParameters(
      Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
    // Starts from the superclass parameters so the template keeps everything the base type
    // supplies.
    Map<String, Object> map = super.getVelocityParameters(issue, field, fieldLayoutItem);

    // when creating the custom field, issue is null, therefore shortcut the execution
    if (issue == null) {
      return map;
    }

    // look for the filter id based on the issue id (fallsback to -1 if not found)
    Long filterId =
        Optional.ofNullable(resolveIssueId(issue))
            .flatMap(testPlanFilterRepository::findByIssueId)
            .map(TestPlanFilter::getFilterId)
            .orElse(NO_FILTER_ID);
    map.put("currentTestPlanFilterName", getFilterName(filterId));
    map.put("currentTestPlanFilterId", filterId);
    map.put("isXrayEnterprise", enterpriseService.isXrayEnterprise());

    return map;
  }

  /**
   * When CustomFieldKeys.shouldResolveByKey says so, the id is fetched again through the issue
   * manager by key, giving null if the key is null or no issue is found; otherwise the issue's own
   * id is used.
   */
  private Long resolveIssueId(Issue issue) {
    if (CustomFieldKeys.shouldResolveByKey(issue)) {
      return Optional.ofNullable(issue.getKey())
          .map(issueManager::getIssueObject)
          .map(Issue::getId)
          .orElse(null);
    }
    return issue.getId();
  }

  @Nullable
  @Override
  public String getCloneValue(
      CustomField field, Issue originalIssue, Optional<Boolean> addRecursively) {
    String value = super.getCloneValue(field, originalIssue, addRecursively);
    // A non-null inherited value is prefixed, e.g. "42" becomes "_clone_issue_operation_42", so
    // createValue on the new issue can tell a clone from a normal create; null stays null.
    return value == null
        ? null
        : CLONE_ISSUE_OPERATION_PREFIX + value; // tag this as clone operation
  }

  /** Create the value the first time (or for the initial action) */
  @Override
  public void createValue(final CustomField field, final Issue issue, @NotNull String filterIdStr) {
    boolean isIssueClone = false;

    // values tagged by getCloneValue come from a clone operation
    if (filterIdStr.startsWith(CLONE_ISSUE_OPERATION_PREFIX)) {
      // String.replace removes every occurrence of the prefix, not only the leading one.
      filterIdStr = filterIdStr.replace(CLONE_ISSUE_OPERATION_PREFIX, "");
      isIssueClone = true;
    }

    // On create, blank or "-1" stores nothing, so the issue stays a static plan with no repository
    // row.
    if (StringUtils.isBlank(filterIdStr) || StringUtils.equals(filterIdStr, NO_FILTER_ID + "")) {
      logger.debug("No filter present, therefore it is a static Test Plan");
      return;
    }

    // Non-digit input is logged and dropped without an exception, so the create finishes with no
    // filter row.
    if (!NumberUtils.isDigits(filterIdStr)) {
      logger.error("The filter id received is not a number");
      return;
    }

    // upsert filter into db
    if (isIssueClone) {
      dynamicTestPlanManager.upsertClonedTestPlan(issue, TestPlanType.DYNAMIC, Long.valueOf(filterIdStr));
    } else {
      upsertTestPlanFilter(issue, Long.valueOf(filterIdStr), TestPlanType.DYNAMIC);
    }
  }

  /** Update the value (when already defined) */
  @Override
  public void updateValue(
      final CustomField customField, final Issue issue, final String filterIdStr) {
    // Unlike createValue, clearing on update does write: it upserts a null filter id with type
    // STATIC, turning an existing dynamic plan into a static one.
    if (StringUtils.isBlank(filterIdStr) || StringUtils.equals(filterIdStr, NO_FILTER_ID + "")) {
      // remove custom field value: set the type to Static
      upsertTestPlanFilter(issue, null, TestPlanType.STATIC);
      return;
    }

    if (!NumberUtils.isDigits(filterIdStr)) {
      logger.error("The filter id received is not a number");
      return;
    }

    // upsert filter into db
    upsertTestPlanFilter(issue, Long.valueOf(filterIdStr), TestPlanType.DYNAMIC);
  }

  private void upsertTestPlanFilter(
      final Issue issue, final Long filterId, final TestPlanType testPlanType) {
    // Errors reported in the result are logged, not thrown, so the caller carries on as if the
    // save succeeded.
    final ServiceResultBean result =
        dynamicTestPlanService.upsertFilter(issue.getId(), testPlanType.toString(), filterId);
    if (result.hasErrors()) {
      logger.error(
          "Error upserting test plan test filter custom field: {}", result.getErrorMessages());
    }
  }

  @Override
  public String getValueFromCustomFieldParams(final CustomFieldParams relevantParams)
      throws FieldValidationException {
    return firstFilterValue(relevantParams.getValuesForNullKey());
  }

  /**
   * The String cast holds for a non-empty result because filterRealValues keeps only String
   * elements; null or empty input gives null.
   */
  private String firstFilterValue(Collection<?> originalFilterIds) {
    Collection<?> filterId = filterRealValues(originalFilterIds);
    if (filterId == null || filterId.isEmpty()) {
      return null;
    }
    return (String) filterId.iterator().next();
  }

  @Override
  public Object getStringValueFromCustomFieldParams(final CustomFieldParams params) {
    return filterRealValues(params.getValuesForNullKey());
  }

  /**
   * Null or empty input is returned as the same reference. Example: ["", "RAVEN_TEST_PLAN_FILTER",
   * "42"] becomes ["42"], and non-String elements are dropped too.
   */
  private Collection<?> filterRealValues(final Collection<?> values) {
    if (CollectionUtils.isEmpty(values)) {
      return values;
    }

    // ensure only the real values are present, remove any blank as well as
    // keyword implicit param "RAVEN_TEST_PLAN_FILTER"
    return values.stream()
        .filter(String.class::isInstance)
        .map(String.class::cast)
        .filter(StringUtils::isNotBlank)
        .filter(val -> !val.equals(TEST_PLAN_FILTER_KEY))
        .collect(Collectors.toList());
  }

  @Nullable
  @Override
  public String getValueFromIssue(CustomField field, Issue issue) {
    // Only test plan issues have a value; any other issue gets null, whatever the repository
    // holds.
    if (!ravenIssueTypeService.isTestPlan(issue)) {
      return null;
    }

    // Stored filter id as text, e.g. 42 becomes "42"; null when the issue has no row.
    return testPlanFilterRepository
        .findByIssueId(issue.getId())
        .map(TestPlanFilter::getFilterId)
        .map(Object::toString)
        .orElse(null);
  }

  @Override
  public String getDefaultValue(FieldConfig fieldConfiguration) {
    return null;
  }

  @Override
  public void setDefaultValue(FieldConfig fieldConfiguration, String s) {}

  @Nullable
  @Override
  public String getChangelogValue(CustomField customField, String s) {
    return null;
  }

  @Override
  public String availableForBulkEdit(BulkEditBean bulkEditBean) {
    // A non-null message marks the field as unavailable in bulk edit and gives this text as the
    // reason.
    return i18nHelper.getText("custom-field-unavailable.bulk-edit.message");
  }

  private String getFilterName(final Long filterId) {
    // Compared by value after unboxing, so the -1 fallback yields an empty name with no lookup.
    if (filterId == NO_FILTER_ID) {
      return "";
    }
    // Existence is checked before the user-scoped fetch, so a deleted filter gets the
    // invalid-filter label rather than the private-filter one.
    if (!dynamicTestPlanService.filterExists(filterId)) {
      return i18nHelper.getText("dynamic-testplans.configure-dialog.confirmDialog.invalid-filter.name");
    }

    // The fetch runs as the logged-in user, so a filter that exists but is not visible to that
    // user comes back null.
    SearchRequest result =
        searchRequestService.getFilter(new JiraServiceContextImpl(UserUtil.getLoggedInUser()), filterId);
    if (result == null) {
      // filter not visible to the current user
      return i18nHelper.getText("dynamic-testplans.configure-dialog.private-filter.name");
    }
    return result.getName();
  }

  @Override
  public FieldTypeInfo getFieldTypeInfo(FieldTypeInfoContext fieldTypeInfoContext) {
    return new FieldTypeInfo(null, null);
  }

  @Override
  public JsonType getJsonSchema(CustomField customField) {
    // Declares a custom schema of type "any", keyed by this field type's key and the field's
    // numeric id.
    return JsonTypeBuilder.custom("any", getKey(), customField.getIdAsLong());
  }

  @Override
  public FieldJsonRepresentation getJsonFromIssue(
      CustomField field, Issue issue, boolean b, @Nullable FieldLayoutItem fieldLayoutItem) {
    // Same text that getValueFromIssue returns: null for issues that are not test plans and for
    // plans with no filter.
    return new FieldJsonRepresentation(new JsonData(getValueFromIssue(field, issue)));
  }

  @Override
  public RestFieldOperationsHandler getRestFieldOperation(CustomField customField) {
    // REST edits of this field are handled as plain text values.
    return new TextCustomFieldOperationsHandler(customField, getI18nBean());
  }

  @Override
  public JsonData getJsonDefaultValue(IssueContext issueContext, CustomField customField) {
    return null;
  }
}
