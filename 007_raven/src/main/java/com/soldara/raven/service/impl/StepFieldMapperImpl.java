/*
 * Turns user-supplied step values into FieldValuesBean objects for an issue and test version, and
 * can also create those steps along with their attachments. mapTestSteps loads the project's
 * test-step custom fields once and hands out ranks from a counter seeded with the next free step
 * index. Each value is mapped either as a test-call step or through custom field parsing and
 * validation, and a single mapping failure fails the whole batch. mapAndCreateTestSteps passes the
 * mapped bean to createTestSteps, which tries every step and gathers all error messages rather
 * than stopping at the first.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.google.common.collect.Multimap;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.beans.TestStepAttachmentBean;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.customfield.CustomFieldBeanValidator;
import com.soldara.raven.customfield.CustomFieldFactory;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.rest.api.v2.teststep.beans.TestStepValueBean;
import com.soldara.raven.service.ErrorFieldTypeHelper;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.StepAttachmentService;
import com.soldara.raven.service.StepFieldMapper;
import com.soldara.raven.service.TestStepManager;
import com.soldara.raven.util.OperationResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepFieldMapperImpl implements StepFieldMapper {

  private final Logger logger = LoggerFactory.getLogger(StepFieldMapperImpl.class);

  private final RavenFieldManager fieldManager;

  private final TestStepManager testStepManager;

  private final CustomFieldFactory customFieldFactory;

  private final CustomFieldBeanValidator customFieldBeanValidator;

  private final ErrorFieldTypeHelper errorFieldTypeHelper;

  private final StepAttachmentService stepAttachmentService;

  public StepFieldMapperImpl(RavenFieldManager fieldManager,
      TestStepManager testStepManager,
      CustomFieldFactory customFieldFactory,
      CustomFieldBeanValidator customFieldBeanValidator,
      ErrorFieldTypeHelper errorFieldTypeHelper,
      StepAttachmentService stepAttachmentService) {
    this.fieldManager = fieldManager;
    this.testStepManager = testStepManager;
    this.customFieldFactory = customFieldFactory;
    this.customFieldBeanValidator = customFieldBeanValidator;
    this.errorFieldTypeHelper = errorFieldTypeHelper;
    this.stepAttachmentService = stepAttachmentService;
  }

  /**
   * Maps a list of {@link InternalTestStepValueBean Test Step Values} onto a {@link
   * TestStepFieldValuesBean}.
   *
   * @param issue                 The parent Issue of the Test Step.
   * @param internalTestStepValue The list of user-defined value for a step.
   * @param customFieldConstants  The {@link CustomFieldConstants constants} to use during custom
   *                              field implementations.
   * @param testVersionId         The ID of the corresponding test version
   * @return A OperationResult data object with either the resulting {@link TestStepFieldValuesBean}
   * if successful, or the errorMessage.
   */
  @Override
  public OperationResult<TestStepFieldValuesBean> mapTestSteps(Issue issue,
      List<InternalTestStepValueBean> internalTestStepValue,
      CustomFieldConstants customFieldConstants, Integer testVersionId) {
    // Fields are fetched once per call and shared by every step mapping below.
    final List<CustomFieldBean> customFields = fieldManager
        .listProjectFields(issue.getProjectObject(), FieldEntity.TEST_STEP);
    // Atomic long, as we otherwise can't reference the index inside a lambda
    AtomicLong nextIndex = new AtomicLong(testStepManager.getNextStepIndex(issue, testVersionId));
    // resolveIndex is evaluated before mapStepValue runs, so a bean without an index uses up a
    // counter value even if its mapping then fails. With a next index of 5 and incoming indexes
    // null, 2, null, the ranks become 5, 2, 6.
    final List<FieldValuesBean> fieldValuesBeans = internalTestStepValue.stream()
        .map(valueBean -> mapStepValue(issue, customFields, valueBean, customFieldConstants,
            resolveIndex(valueBean, nextIndex), testVersionId)).map(OperationResult::mapToOptional)
        .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
    // Failed mappings are dropped from the list above, so a shorter list means at least one step
    // failed. The individual failure messages are replaced by this generic one.
    if (internalTestStepValue.size() != fieldValuesBeans.size()) {
      return OperationResult.fail(
          "Error mapping Test Step Fields from object.");
    }
    TestStepFieldValuesBean stepFieldValuesBean = new TestStepFieldValuesBean(issue.getId(),
        fieldValuesBeans, testVersionId);
    return OperationResult.success(stepFieldValuesBean);
  }

  private OperationResult<FieldValuesBean> mapStepValue(Issue issue,
      List<CustomFieldBean> customFields, InternalTestStepValueBean stepValueBean,
      CustomFieldConstants customFieldConstants, long rank, int testVersionId) {
    // A step that references a test call carries no custom fields or attachments and skips parsing
    // and validation. A missing id becomes -1, which marks the step as new for the edit dialog
    // service.
    if (stepValueBean.getTestCallBean() != null) {
      int entityId = stepValueBean.getId() == null ? -1 : stepValueBean.getId();
      return OperationResult.success(new FieldValuesBean(entityId, rank,
          issue.getId(), stepValueBean.getTestCallBean(), testVersionId));
    } else {
      return mapCustomFieldStep(issue, customFields, stepValueBean, customFieldConstants, rank,
          testVersionId);
    }
  }

  private OperationResult<FieldValuesBean> mapCustomFieldStep(Issue issue,
      List<CustomFieldBean> customFields, InternalTestStepValueBean stepValueBean,
      CustomFieldConstants customFieldConstants, long rank, int testVersionId) {
    // Date values are parsed with Jira's configured day-month-year and complete date formats, read
    // from application properties on each call, and the issue's render context is passed along.
    final OperationResult<Multimap<Object, CustomFieldValueBean>> multimapOperationResult = customFieldFactory
        .buildMultimapWithContext(stepValueBean.getFields(), customFields,
            ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy"),
            ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete"),
            customFieldConstants, issue.getIssueRenderContext());
    if (multimapOperationResult.failed()) {
      return OperationResult
          .fail("Error updating " + multimapOperationResult.getMessage());
    }
    // Validation runs only after a successful build, because hasValidFields reads the multimap
    // with get().
    if (!hasValidFields(multimapOperationResult, customFieldConstants)) {
      String message = "Invalid custom field bean for issue " + issue.getKey();
      logger.error(message);
      return OperationResult.fail(message);
    }
    // The multimap is flattened into a plain list of value beans for the FieldValuesBean.
    final List<CustomFieldValueBean> customFieldValueBeans = customFieldFactory
        .flattenValues(multimapOperationResult.get());
    int entityId = stepValueBean.getId() == null ? -1 : stepValueBean.getId();
    return OperationResult
        .success(new FieldValuesBean(entityId, rank, issue.getId(),
            customFieldValueBeans, mapAttachments(stepValueBean.getAttachments()), testVersionId));
  }

  /**
   * Null or empty input yields an empty list. An attachment whose id is -1 is tagged CREATE, and
   * any other id is tagged GET.
   */
  private List<TestStepAttachmentBean> mapAttachments(
      List<AttachmentBean> attachments) {
    if (CollectionUtils.isEmpty(attachments)) {
      return Collections.emptyList();
    }
    return attachments.stream().map(
            attachmentBean -> new TestStepAttachmentBean.TestStepAttachmentBeanBuilder().withAttachment(attachmentBean)
                .withAction(
                    attachmentBean.getId() == -1 ?
                        TestStepAttachmentBean.AttachmentAction.CREATE :
                        TestStepAttachmentBean.AttachmentAction.GET
                ).build())
        .collect(Collectors.toList());
  }

  /**
   * Returns true only when the validator's error multimap yields no messages through the error
   * helper for the given constants.
   */
  private boolean hasValidFields(
      OperationResult<Multimap<Object, CustomFieldValueBean>> multimapOperationResult,
      CustomFieldConstants customFieldConstants) {
    final Multimap error = customFieldBeanValidator
        .validate(multimapOperationResult.get());
    return CollectionUtils.isEmpty(errorFieldTypeHelper.getErrorMessages(error, customFieldConstants));
  }

  /**
   * An explicit index is used as given. Otherwise the shared counter returns its current value and
   * then advances by one.
   */
  private long resolveIndex(InternalTestStepValueBean valueBean, AtomicLong nextIndex) {
    if (valueBean.getIndex() == null) {
      return nextIndex.getAndAdd(1);
    } else {
      return valueBean.getIndex();
    }
  }

  /**
   * Applies the same rule as the overload above, for the REST v2 step value bean.
   */
  private long resolveIndex(TestStepValueBean valueBean,
      AtomicLong nextIndex) {
    if (valueBean.getIndex() == null) {
      return nextIndex.getAndAdd(1);
    } else {
      return valueBean.getIndex();
    }
  }

  /**
   * Creates Test Steps associated with a Test Issue. This will create new Test Steps with the
   * attached attributes.
   *
   * @param testIssue          The parent Issue of the Test Step.
   * @param testStepFieldValue The custom field values to associate to this Test Step.
   * @return A OperationResult data object with either a success message, or the error messages.
   */
  private OperationResult<String> createTestSteps(Issue testIssue,
      TestStepFieldValuesBean testStepFieldValue) {
    // Each step's error list is flattened into one list, so every step is attempted and the
    // messages from all steps are returned together.
    List<String> collect = testStepFieldValue.getFieldValuesBeans().stream()
        .map(fieldValuesBean -> createAttachmentsForStep(testIssue, fieldValuesBean))
        .flatMap(Collection::stream).collect(Collectors.toList());
    if (CollectionUtils.isNotEmpty(collect)) {
      return OperationResult.fail(collect);
    }
    return OperationResult.success("All Test Steps created!");
  }

  /**
   * Returns an empty list on success. Errors from field creation and from createStepAttachments
   * both reach the caller.
   */
  private List<String> createAttachmentsForStep(Issue testIssue, FieldValuesBean fieldValuesBean) {
    // The success value is replaced with a new empty list, so both the success path and the error
    // path produce a List<String>.
    return fieldManager.createTestStep(fieldValuesBean, testIssue.getId())
        .flatMap(entityId -> createStepAttachments(testIssue, entityId, fieldValuesBean))
        .<List<String>>map(attachmentResult -> new ArrayList<>())
        .orElseGetAllErrors(errors -> errors);
  }

  private OperationResult<String> createStepAttachments(Issue testIssue, int entityId,
      FieldValuesBean fieldValuesBean) {
    // Each attachment is converted to an evidence bean and created for the step. A failure does
    // not stop the remaining attachments, and only the failure messages are kept.
    List<String> collection = fieldValuesBean.getAttachments().stream()
        .map(TestStepAttachmentBean::getAttachment)
        .map(attachmentBean -> stepAttachmentService
            .createStepAttachments(entityId, testIssue, RavenAttachmentUtils.mapAttachmentToEvidenceBean(attachmentBean)))
        .filter(OperationResult::failed)
        .map(OperationResult::getMessage)
        .collect(Collectors.toList());
    return CollectionUtils.isEmpty(collection) ? OperationResult.success("All attachments created")
        : OperationResult.fail(collection);
  }

  @Override
  public OperationResult<String> mapAndCreateTestSteps(Issue testIssue,
      List<InternalTestStepValueBean> testStepValue, CustomFieldConstants customFieldConstants,
      Integer testVersionId) {
    // All steps are mapped and validated as one batch before createTestSteps is chained onto the
    // result.
    return mapTestSteps(testIssue, testStepValue, customFieldConstants, testVersionId)
        .flatMap(testStepFieldValue -> createTestSteps(testIssue, testStepFieldValue));
  }
}
