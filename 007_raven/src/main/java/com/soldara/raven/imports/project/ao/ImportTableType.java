/*
 * Maps each import table kind to an Active Objects entity class, resolves that class's database
 * table name on demand, and turns a table name into a numeric weight for the pluggable Active
 * Objects import. fromEntityClass finds the constant for an entity class. getTableName and
 * tableWeight share one lazily filled tableName field, and the name itself comes from
 * TableNameSingleton, which must be able to reach the entity manager on first use. A matching
 * table's weight is the constant's ordinal, so the order of the constants below is part of the
 * behaviour.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.imports.project.ao.handler.PluggableImportAoEntityHandler;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.ActivityEntry;
import com.soldara.raven.model.ActivityItem;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.AutomatedLabel;
import com.soldara.raven.model.AutomatedStep;
import com.soldara.raven.model.AutomatedStepIssue;
import com.soldara.raven.model.AutomatedStepLabel;
import com.soldara.raven.model.Folder;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.StepStatus;
import com.soldara.raven.model.TETestPlanLink;
import com.soldara.raven.model.TTWorklog;
import com.soldara.raven.model.TestChange;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestExampleStep;
import com.soldara.raven.model.TestMemento;
import com.soldara.raven.model.TestPlanFilter;
import com.soldara.raven.model.TestPlanTestLink;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestRunRequirement;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.model.TestRunValidationResult;
import com.soldara.raven.model.TestSetTestLink;
import com.soldara.raven.model.TestStatus;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.TimeTracking;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.model.customfields.DataFieldValue;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldExtCfg;
import com.soldara.raven.model.customfields.FieldTestType;
import com.soldara.raven.model.customfields.OptionFieldOpt;
import com.soldara.raven.model.customfields.OptionFieldValue;
import com.soldara.raven.model.customfields.TestRunCfMemento;
import com.soldara.raven.model.customfields.TestRunCfValue;
import com.soldara.raven.model.customtesttype.CustomTestType;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.model.modulartests.TestCallMemento;
import com.soldara.raven.model.modulartests.TestCallParamMem;
import com.soldara.raven.model.parameterizedtests.EntityDatasetSize;
import com.soldara.raven.model.parameterizedtests.ListProjectLinkDBBean;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.model.parameterizedtests.ParamListLinkDBBean;
import com.soldara.raven.model.parameterizedtests.ParamMemento;
import com.soldara.raven.model.parameterizedtests.ParamMementoIteration;
import com.soldara.raven.model.parameterizedtests.ParamTestListDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListOptDBBean;
import com.soldara.raven.model.parameterizedtests.SelectedValueDBBean;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.model.testversion.CucumberDefinition;
import com.soldara.raven.model.testversion.GenericDefinition;
import com.soldara.raven.model.testversion.TestVersion;

import java.util.Objects;

import net.java.ao.RawEntity;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Declaration order matters: tableWeight returns the ordinal, so TEST_STATUS weighs 0, STEP_STATUS
 * 1, TEST_VERSION 2 and CUSTOM_TEST_TYPE 56, and inserting, removing or moving a constant shifts
 * the weight of every constant after it.
 */
public enum ImportTableType {
  TEST_STATUS(TestStatus.class),
  STEP_STATUS(StepStatus.class),
  TEST_VERSION(TestVersion.class),
  TEST_CHANGE(TestChange.class),
  TEST_CALL(TestCall.class),
  TEST_STEP(TestStep.class),
  GENERIC_DEFINITION(GenericDefinition.class),
  CUCUMBER_DEFINITION(CucumberDefinition.class),
  TEST_PLAN(TestPlanTestLink.class),
  TEST_PLAN_FILTER(TestPlanFilter.class),
  TEST_SET(TestSetTestLink.class),
  TEST_PRE_COND(TestPreCondLink.class),
  TEST_EXEC_TEST_PLAN(TETestPlanLink.class),
  TEST_RUN(TestRun.class),
  TIME_TRACKING(TimeTracking.class),
  TT_WORKLOG(TTWorklog.class),
  DATASET_PARAM_LIST(ParamTestListDBBean.class),
  DATASET_PARAM_LIST_OPT(ParamTestListOptDBBean.class),
  DATASET_PARAM(ParamDBBean.class),
  DATASET_LIST_PROJECT_LINK(ListProjectLinkDBBean.class),
  DATASET_PARAM_LIST_LINK(ParamListLinkDBBean.class),
  DATASET_SELECTED_VALUE(SelectedValueDBBean.class),
  DATASET_PARAMETER_MEMENTO(ParamMemento.class),
  DATASET_TEST_RUN_ITERATION(TestRunIteration.class),
  DATASET_PARAM_MEMENTO_ITERATION(ParamMementoIteration.class),
  DATASET_ENTITY_DATASET_SIZE(EntityDatasetSize.class),
  TEST_CALL_MEMENTO(TestCallMemento.class),
  TEST_CALL_PARAM_MEMENTO(TestCallParamMem.class),
  TEST_RUN_VALIDATION_RESULT(TestRunValidationResult.class),
  TEST_STEP_RESULT(TestStepResult.class),
  TEST_STEP_MEMENTO(TestStepMemento.class),
  TEST_RUN_DEFECT(TestRunDefect.class),
  TEST_REQUIREMENT(TestRunRequirement.class),
  ACTIVITY_ENTRY(ActivityEntry.class),
  ACTIVITY_ITEM(ActivityItem.class),
  TEST_MEMENTO(TestMemento.class),
  PRE_CONDITION_RESULT(PreCondResult.class),
  TEST_RUN_RESULT(TestRunResult.class),
  TEST_EXAMPLE_RESULT(TestExampleResult.class),
  TEST_EXAMPLE_STEP(TestExampleStep.class),
  FOLDER(Folder.class),
  LEAF(Leaf.class),
  ATTACHMENT(Attachment.class),
  AUTOMATED_STEP(AutomatedStep.class),
  AUTOMATED_LABEL(AutomatedLabel.class),
  AUTOMATED_STEP_ISSUE(AutomatedStepIssue.class),
  AUTOMATED_STEP_LABEL(AutomatedStepLabel.class),
  FIELD(Field.class),
  FIELD_TEST_TYPE(FieldTestType.class),
  FIELD_EXTRA_CONFIG(FieldExtCfg.class),
  OPTION_FIELD_OPTION(OptionFieldOpt.class),
  OPTION_FIELD_VALUE(OptionFieldValue.class),
  DATA_FIELD_VALUE(DataFieldValue.class),
  CUSTOM_FIELD_MEMENTO(CustomFieldMemento.class),
  TEST_RUN_CF_MEMENTO(TestRunCfMemento.class),
  TEST_RUN_CF_VALUE(TestRunCfValue.class),
  CUSTOM_TEST_TYPE(CustomTestType.class);

  /**
   * Key matched by fromEntityClass with equals, so only the exact class matches, not a subclass or
   * superclass.
   */
  private final Class<? extends RawEntity<?>> entityClass;
  /**
   * Null until getTableName or tableWeight first resolves it; enum constants are shared, so the
   * cached name lasts as long as the enum is loaded and later calls skip the entity manager
   * lookup.
   */
  private String tableName;

  ImportTableType(final Class<? extends RawEntity<?>> entityClass) {
    this.entityClass = entityClass;
  }

  /**
   * Scans all constants in declaration order and returns the first whose entity class equals the
   * argument; a class with no constant throws NotImplementedException, so callers never receive
   * null.
   */
  static ImportTableType fromEntityClass(final Class<? extends RawEntity<?>> entityClass) {
    for (final ImportTableType value : ImportTableType.values()) {
      if (value.entityClass.equals(entityClass)) {
        return value;
      }
    }
    throw new NotImplementedException(entityClass.toString() + " does not have an entry in the TablePriority enum.");
  }

  /**
   * Resolves the name through TableNameSingleton only on the first call and returns the cached
   * string afterwards; if the lookup throws, the field stays null and the next call retries.
   */
  public String getTableName() {
    if (Objects.isNull(this.tableName)) {
      this.tableName = TableNameSingleton.getInstance().getTableName(this.entityClass);
    }
    return this.tableName;
  }

  /**
   * Simple class name without package, such as TestRun for TEST_RUN.
   */
  public String getEntitySimpleName() {
    return this.entityClass.getSimpleName();
  }

  /**
   * Returns the ordinal as a Long when the argument equals the resolved table name of this
   * constant's class, and WEIGHT_NONE otherwise; for the TestRun table, TEST_RUN returns 13 while
   * constants whose classes map to other tables return WEIGHT_NONE. The parameter shadows the
   * field, so the comparison is argument against cache, and a null argument throws
   * NullPointerException.
   */
  Long tableWeight(final String tableName) {
    // Same lazy fill as getTableName, so weighing works even if getTableName was never called.
    if (Objects.isNull(this.tableName)) {
      this.tableName = TableNameSingleton.getInstance().getTableName(this.entityClass);
    }
    if (tableName.equals(this.tableName)) {
      return Long.valueOf(this.ordinal());
    }
    return PluggableImportAoEntityHandler.WEIGHT_NONE;
  }
}
