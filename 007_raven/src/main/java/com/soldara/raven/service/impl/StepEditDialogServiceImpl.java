/*
 * Applies an edited list of test steps from the step edit dialog to one issue and test version.
 * The beans are split into new steps (entity id or parent entity id of -1) and existing steps. New
 * steps are created and their ids written back. Existing steps have their values saved and their
 * attachments replaced. Stored steps missing from the edited list are deleted, and then ranks are
 * renumbered and persisted. The stages are chained with flatMap on each OperationResult, and the
 * per-bean loops return the first failed result.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.StepEditDialogAttachmentHelper;
import com.soldara.raven.service.StepEditDialogService;
import com.soldara.raven.service.TestStepManager;
import com.soldara.raven.util.OperationResult;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepEditDialogServiceImpl implements StepEditDialogService {

  private static final Logger logger = LoggerFactory
      .getLogger(StepEditDialogServiceImpl.class);

  private final RavenFieldManager fieldManager;
  private final TestStepRepository testStepRepository;
  private final StepEditDialogAttachmentHelper attachmentHelper;
  private final TestStepManager testStepManager;

  public StepEditDialogServiceImpl(RavenFieldManager fieldManager,
      TestStepRepository testStepRepository,
      StepEditDialogAttachmentHelper attachmentHelper,
      TestStepManager testStepManager) {
    this.fieldManager = fieldManager;
    this.testStepRepository = testStepRepository;
    this.attachmentHelper = attachmentHelper;
    this.testStepManager = testStepManager;
  }

  /**
   * The stage order matters. Creation must come first because saveFieldValue writes each new
   * step's generated id into its bean, and both deleteRemovedSteps and persistTestSteps key on
   * entity ids. A bean still holding -1 would let its freshly created step count as removed, and
   * would put -1 into the rank map.
   */
  @Override
  public OperationResult<String> updateTestSteps(Issue issue, TestStepFieldValuesBean testStepFieldValuesBeans) {
    List<FieldValuesBean> newValueBeans = getNewFieldValueBeans(testStepFieldValuesBeans);
    List<FieldValuesBean> existingValueBeans = getExistingFieldValueBeans(testStepFieldValuesBeans);

    return saveFieldValueBeans(issue, newValueBeans)
        .flatMap(v -> saveFieldValues(issue, existingValueBeans))
        .flatMap(v -> deleteRemovedSteps(issue, testStepFieldValuesBeans))
        .flatMap(v -> persistTestSteps(testStepFieldValuesBeans, issue));
  }

  /**
   * For existing steps, values are saved first. The bean's attachments then go to
   * deleteAttachments, and the same list goes to saveStepAttachments under the bean's entity id.
   * The loop stops at the first bean whose chain fails.
   */
  private OperationResult<String> saveFieldValues(Issue issue, List<FieldValuesBean> fieldValuesBeans) {
    for (FieldValuesBean fieldValueBean : fieldValuesBeans) {
      final OperationResult<String> result = fieldManager.saveStepValues(fieldValueBean)
          .flatMap(c -> attachmentHelper.deleteAttachments(fieldValueBean))
          .flatMap(c -> attachmentHelper.saveStepAttachments(issue, fieldValueBean.getEntityId(), fieldValueBean.getAttachments()));

      if (result.failed()) {
        return result;
      }
    }

    return OperationResult.success("");
  }

  private OperationResult<String> saveFieldValueBeans(Issue issue, List<FieldValuesBean> fieldValueBeans) {
    for (FieldValuesBean fieldValueBean : fieldValueBeans) {
      final OperationResult<String> result = saveFieldValue(issue, fieldValueBean);

      if (result.failed()) {
        return result;
      }
    }

    return OperationResult.success("");
  }

  /**
   * Creates the step under the issue id and stores the returned id on the bean through
   * assignEntityId. It then saves and clones the bean's attachments for that id, in that order.
   */
  private OperationResult<String> saveFieldValue(Issue issue, FieldValuesBean fieldValuesBean) {
    return fieldManager.createTestStep(fieldValuesBean, issue.getId())
        .flatMap(entityId -> assignEntityId(fieldValuesBean, entityId))
        .flatMap(entityId -> attachmentHelper.saveStepAttachments(issue, entityId, fieldValuesBean.getAttachments())
            .flatMap(v -> attachmentHelper.cloneStepAttachments(issue, entityId, fieldValuesBean.getAttachments())));
  }

  /**
   * Sets the id on the bean as a side effect inside the flatMap chain, while passing the same id
   * on to the attachment calls.
   */
  private OperationResult<Integer> assignEntityId(FieldValuesBean fieldValuesBean, int id) {
    fieldValuesBean.setEntityId(id);
    return OperationResult.success(id);
  }

  private OperationResult<String> persistTestSteps(TestStepFieldValuesBean testStepFieldValuesBeans, Issue issue) {
    List<FieldValuesBean> resultList = renumberRanks(testStepFieldValuesBeans.getFieldValuesBeans());
    final Map<Integer, Long> entityId_rank = mapEntityIdToRank(resultList);
    return testStepRepository.updateRanks(issue, entityId_rank, testStepFieldValuesBeans.getTestVersionId());
  }

  /**
   * Collectors.toMap throws IllegalStateException if two beans share an entity id, so each id must
   * appear only once in the edited list.
   */
  private Map<Integer, Long> mapEntityIdToRank(List<FieldValuesBean> resultList) {
    return resultList.stream()
        .collect(Collectors.toMap(FieldValuesBean::getEntityId, FieldValuesBean::getRank));
  }

  /**
   * Sorts by current rank and overwrites ranks with consecutive values starting at 1, changing the
   * beans themselves. For example, ranks 10, 3, 7 become 3→1, 7→2 and 10→3, so gaps collapse into
   * a dense order.
   */
  private List<FieldValuesBean> renumberRanks(List<FieldValuesBean> fieldValuesBeans) {
    final List<FieldValuesBean> resultList = fieldValuesBeans.stream().sorted(Comparator.comparingLong(FieldValuesBean::getRank))
        .collect(Collectors.toList());
    IntStream.range(0, resultList.size())
        .forEach(idx -> resultList.get(idx).setRank(idx + 1L));
    return resultList;
  }

  /**
   * Loads every stored step for the issue and test version and deletes those whose ID is not among
   * the edited beans' entity ids. The result returned is success in every case.
   */
  private OperationResult<String> deleteRemovedSteps(Issue issue, TestStepFieldValuesBean testSteps) {
    final List<TestStep> testSteps1 = testStepRepository.getTestSteps(issue.getId(), testSteps.getTestVersionId());
    final Set<Integer> entityIds = testSteps.getFieldValuesBeans().stream().map(FieldValuesBean::getEntityId).collect(Collectors.toSet());
    final List<TestStep> testStepToRemove = testSteps1.stream().filter(ts -> !entityIds.contains(ts.getID())).collect(Collectors.toList());
    testStepManager.deleteTestSteps(testStepToRemove);
    return OperationResult.success("");
  }

  private List<FieldValuesBean> getNewFieldValueBeans(TestStepFieldValuesBean testStepFieldValuesBeans) {
    return testStepFieldValuesBeans.getFieldValuesBeans().stream().filter(this::isNewFieldValue)
        .collect(Collectors.toList());
  }

  private List<FieldValuesBean> getExistingFieldValueBeans(TestStepFieldValuesBean testStepFieldValuesBeans) {
    return testStepFieldValuesBeans.getFieldValuesBeans().stream().filter(c -> !isNewFieldValue(c))
        .collect(Collectors.toList());
  }

  /**
   * Either id being -1 marks the bean as new. StepFieldMapperImpl assigns -1 as the entity id when
   * the incoming step has no id.
   */
  private boolean isNewFieldValue(FieldValuesBean fieldValuesBean) {
    return fieldValuesBean.getEntityId() == -1 || fieldValuesBean.getParentEntityId() == -1;
  }

}
