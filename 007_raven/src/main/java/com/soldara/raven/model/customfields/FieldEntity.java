/*
 * Routes custom field work to the right code for test steps or test runs. Each constant holds a
 * fixed set of lambdas that forward a call to a FieldTypeHelper, CustomFieldRepository or
 * RavenFieldConfigService method, plus a rank. Callers first get a constant, from JSON through
 * forValue or from a string through fromValue. They then call its instance methods and pass in the
 * helper, repository or service to use. The constants hold no mutable state, and jsonValue writes
 * them out by name.
 */
package com.soldara.raven.model.customfields;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.beans.customfields.ConfigResultBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.ProjectFields;
import com.soldara.raven.repository.CustomFieldRepository;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.service.RavenFieldConfigService;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenOptional;

import java.io.Serializable;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

public enum FieldEntity implements Serializable {
  /**
   * TEST_STEP uses one helper lookup for its main and extra project fields and a separate one for
   * its alternative fields, and it has rank 3 against 0 for TEST_RUN. Both constants share the
   * insert, sync and activate lambdas; they differ only in their lookups, checks, value
   * preparation and config calls.
   */
  TEST_STEP((ftp, p) -> ftp.getTestStepProjectFields(p), (ftp, p) -> ftp.getTestStepAltProjectFields(p),
          (ftp, p) -> ftp.getTestStepProjectFields(p),
          (ftp, f) -> ftp.insertCustomField(f), (ftp, f) -> ftp.validateTestStepCreate(f),
          (cfr, id) -> cfr.findTestStepExtCfgs(id),
          (ftp, f) -> ftp.checkTestStepCreate(f), (ftp, f) -> ftp.checkTestStepUpdate(f),
          (ftp, f) -> ftp.prepareTestStepValue(f), (ftp, f) -> ftp.prepareTestStepUpdate(f),
          (cfcs, f) -> cfcs.syncField(f).map(CustomFieldBean::getId), (cfcs, f) -> cfcs.activateField(f),
          (cfcs, p) -> cfcs.getTestStepConfig(p),
          3),
  /**
   * Test runs have a single field lookup, so the main, alternative and extra project fields are the
   * same.
   */
  TEST_RUN((ftp, p) -> ftp.getTestRunProjectFields(p), (ftp, p) -> ftp.getTestRunProjectFields(p),
          (ftp, p) -> ftp.getTestRunProjectFields(p),
          (ftp, f) -> ftp.insertCustomField(f), (ftp, f) -> ftp.validateTestRunCreate(f),
          (cfr, id) -> cfr.findTestRunExtCfgs(id),
          (ftp, f) -> ftp.checkTestRunCreate(f), (ftp, f) -> ftp.checkTestRunUpdate(f),
          (ftp, f) -> ftp.prepareTestRunValue(f), (ftp, f) -> ftp.prepareTestRunUpdate(f),
          (cfcs, f) -> cfcs.syncField(f).map(CustomFieldBean::getId), (cfcs, f) -> cfcs.activateField(f),
          (cfcs, p) -> cfcs.getTestRunConfig(p), 0);

  /**
   * These three project field lookups back getProjectFields, getAltProjectFields and
   * getExtraProjectFields, in that order.
   */
  private final BiFunction<FieldTypeHelper, Project, ProjectFields> projectFieldsFn;
  private final BiFunction<FieldTypeHelper, Project, ProjectFields> altProjectFieldsFn;
  private final BiFunction<FieldTypeHelper, Project, ProjectFields> extraProjectFieldsFn;

  /**
   * Method names and field names do not match one to one: createValueFn backs
   * createField(FieldTypeHelper, ...), validateCreateFn backs verifyField, checkCreateFn backs
   * validateCreate, prepareValueFn backs prepareCreate and prepareUpdateFn backs
   * updateField(FieldTypeHelper, ...).
   */
  private final BiFunction<FieldTypeHelper, CustomFieldBean, OperationResult<String>> createValueFn;
  private final BiFunction<FieldTypeHelper, CustomFieldBean, OperationResult<String>> validateCreateFn;
  private final BiFunction<CustomFieldRepository, Long, List<FieldExtCfg>> extCfgLoaderFn;
  private final BiFunction<FieldTypeHelper, CustomFieldBean, ErrorCollection> checkCreateFn;
  private final BiFunction<FieldTypeHelper, CustomFieldBean, ErrorCollection> checkUpdateFn;
  private final BiFunction<FieldTypeHelper, CustomFieldBean, OperationResult<String>> prepareValueFn;
  private final BiFunction<FieldTypeHelper, CustomFieldBean, OperationResult<String>> prepareUpdateFn;
  /**
   * These are the service-side functions: updateFieldFn runs syncField and keeps only the bean's
   * id, createFieldFn runs activateField and returns the whole bean, and configFn fetches the
   * per-entity config result for a project.
   */
  private final BiFunction<RavenFieldConfigService, CustomFieldBean, OperationResult<String>> updateFieldFn;
  private final BiFunction<RavenFieldConfigService, CustomFieldBean, OperationResult<CustomFieldBean>> createFieldFn;
  private final BiFunction<RavenFieldConfigService, Project, ConfigResultBean> configFn;
  /**
   * Set to 3 for TEST_STEP and 0 for TEST_RUN, and exposed only through getRank.
   */
  private final int rank;

  /**
   * All fields are final and each takes the argument of the same name, so the order of the
   * assignments has no effect. A new constant must pass all thirteen functions and then a rank, in
   * this order.
   */
  FieldEntity(BiFunction<FieldTypeHelper, Project, ProjectFields> projectFieldsFn,
              BiFunction<FieldTypeHelper, Project, ProjectFields> altProjectFieldsFn,
              BiFunction<FieldTypeHelper, Project, ProjectFields> extraProjectFieldsFn,
              BiFunction<FieldTypeHelper, CustomFieldBean, OperationResult<String>> createValueFn,
              BiFunction<FieldTypeHelper, CustomFieldBean, OperationResult<String>> validateCreateFn,
              BiFunction<CustomFieldRepository, Long, List<FieldExtCfg>> extCfgLoaderFn,
              BiFunction<FieldTypeHelper, CustomFieldBean, ErrorCollection> checkCreateFn,
              BiFunction<FieldTypeHelper, CustomFieldBean, ErrorCollection> checkUpdateFn,
              BiFunction<FieldTypeHelper, CustomFieldBean, OperationResult<String>> prepareValueFn,
              BiFunction<FieldTypeHelper, CustomFieldBean, OperationResult<String>> prepareUpdateFn,
              BiFunction<RavenFieldConfigService, CustomFieldBean, OperationResult<String>> updateFieldFn,
              BiFunction<RavenFieldConfigService, CustomFieldBean, OperationResult<CustomFieldBean>> createFieldFn,
              BiFunction<RavenFieldConfigService, Project, ConfigResultBean> configFn,
              int rank) {
    this.projectFieldsFn = projectFieldsFn;
    this.altProjectFieldsFn = altProjectFieldsFn;
    this.extraProjectFieldsFn = extraProjectFieldsFn;
    this.createValueFn = createValueFn;
    this.validateCreateFn = validateCreateFn;
    this.extCfgLoaderFn = extCfgLoaderFn;
    this.checkCreateFn = checkCreateFn;
    this.checkUpdateFn = checkUpdateFn;
    this.prepareValueFn = prepareValueFn;
    this.rank = rank;
    this.prepareUpdateFn = prepareUpdateFn;
    this.updateFieldFn = updateFieldFn;
    this.createFieldFn = createFieldFn;
    this.configFn = configFn;
  }
  /**
   * Jackson calls this to read a constant from JSON. Enum.valueOf needs the exact name, so
   * "TEST_RUN" works, while "test_run" or an unknown string throws IllegalArgumentException and
   * null throws NullPointerException.
   */
  @JsonCreator
  public static FieldEntity forValue(String value) {
    return FieldEntity.valueOf(value);
  }
  /**
   * Writes the bare constant name, so the output reads back unchanged through forValue.
   */
  @JsonValue
  public String jsonValue() {
    return name();
  }


  /**
   * A non-throwing counterpart to forValue. It compares names case-sensitively with the null-safe
   * StringUtils.equals, so "TEST_STEP" gives a present result, while null, "" or "test_step" give
   * an empty RavenOptional.
   */
  public static RavenOptional<FieldEntity> fromValue(String value) {
    return Stream.of(values()).filter(entry -> StringUtils.equals(entry.name(), value))
            .findFirst().map(RavenOptional::of).orElseGet(RavenOptional::empty);
  }

  public ProjectFields getProjectFields(FieldTypeHelper helper, Project project) {
    return projectFieldsFn.apply(helper, project);
  }

  public ProjectFields getAltProjectFields(FieldTypeHelper helper, Project project) {
    return altProjectFieldsFn.apply(helper, project);
  }

  public OperationResult<String> verifyField(FieldTypeHelper helper, CustomFieldBean customField) {
    return validateCreateFn.apply(helper, customField);
  }

  public OperationResult<String> createField(FieldTypeHelper helper, CustomFieldBean customField) {
    return createValueFn.apply(helper, customField);
  }

  /**
   * The primitive project id is boxed to Long for the loader; TEST_STEP loads through
   * findTestStepExtCfgs and TEST_RUN through findTestRunExtCfgs.
   */
  public List<FieldExtCfg> loadExtCfgs(CustomFieldRepository customFieldRepository, long projectId) {
    return extCfgLoaderFn.apply(customFieldRepository, projectId);
  }

  public ErrorCollection validateCreate(FieldTypeHelper helper, CustomFieldBean customField) {
    return checkCreateFn.apply(helper, customField);
  }

  public ErrorCollection validateUpdate(FieldTypeHelper helper, CustomFieldBean customField) {
    return checkUpdateFn.apply(helper, customField);
  }

  public int getRank() {
    return rank;
  }

  public OperationResult<String> prepareCreate(FieldTypeHelper helper, CustomFieldBean customField) {
    return prepareValueFn.apply(helper, customField);
  }

  /**
   * This overload runs the helper's prepare-update step, while the RavenFieldConfigService
   * overload below runs syncField; Java picks between them by the type of the first argument.
   */
  public OperationResult<String> updateField(FieldTypeHelper helper, CustomFieldBean customField) {
    return prepareUpdateFn.apply(helper, customField);
  }

  /**
   * Returns the bean that activateField produces, not a string like the helper overload of the
   * same name.
   */
  public OperationResult<CustomFieldBean> createField(RavenFieldConfigService service, CustomFieldBean customField) {
    return createFieldFn.apply(service, customField);
  }

  /**
   * Returns only the id of the bean that syncField yields, taken out through OperationResult.map.
   */
  public OperationResult<String> updateField(RavenFieldConfigService service, CustomFieldBean customField) {
    return updateFieldFn.apply(service, customField);
  }

  /**
   * Delegates to getTestStepConfig or getTestRunConfig for the project and returns that
   * ConfigResultBean as is.
   */
  public ConfigResultBean checkConfigPermission(RavenFieldConfigService service, Project project) {
    return configFn.apply(service, project);
  }

  /**
   * For both constants this calls the same helper lookup as getProjectFields.
   */
  public ProjectFields getExtraProjectFields(FieldTypeHelper helper, Project project) {
    return extraProjectFieldsFn.apply(helper, project);
  }
}
