/*
 * Reads, validates, saves, copies, imports and exports parameter datasets, each addressed by a
 * DatasetKey made of an entity id, an entity type and an optional parameterized test id. Most
 * public calls first build the key through buildDatasetKey and check permission through the entity
 * type and the permission service, then hand storage to the dataset manager; results come back as
 * ServiceResultBean or ErrorCollection values carrying a reason or HTTP status. An update runs
 * validateUpdate before applyDatasetUpdate: validation may succeed with a confirmation text naming
 * project or global lists that the apply step then turns into ad hoc lists. Copy and assign calls
 * reset parameter ids and list references by comparing project ids. Export resolves the owning
 * entity from issues and zips a CSV, while import decodes a UTF-8 CSV upload, parses it and saves
 * the result.
 */
package com.soldara.raven.parameterizedtest.dataset.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.google.common.base.Joiner;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.execution.IterationBean;
import com.soldara.raven.beans.execution.ParameterBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.ListParamBean;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetExportHelper;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetProjectManager;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListManager;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListService;
import com.soldara.raven.parameterizedtest.param.ParamRestBean;
import com.soldara.raven.parsers.dataset.DatasetCsvParser;
import com.soldara.raven.rest.api.v2.dataset.beans.DatasetExportResult;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetInfoBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamTypeInfoRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValueRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValuesRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.factory.DatasetRestBeanFactory;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.ParamTypePermissionService;
import com.soldara.raven.service.ParameterService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.FileUtils;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the injected collaborators. Two I18nHelper instances are kept: i18nHelper
 * for dialog and validation texts and errorI18n for some error texts such as invalid values,
 * missing test runs and missing export datasets.
 */
public class DatasetServiceImpl implements DatasetService {

    private final Logger logger = LoggerFactory.getLogger(DatasetServiceImpl.class);

    private final ParamTypePermissionService permissionService;
    private final DatasetRestBeanFactory beanFactory;
    private final DatasetManager datasetManager;
    private final ParamTestListManager paramTestListManager;
    private final DatasetProjectManager projectManager;
    private final I18nHelper i18nHelper;
    private final ParamTestListService paramTestListService;
    private final ParameterService parameterService;
    private final DatasetExportHelper exportHelper;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestRunManager testRunManager;
    /**
     * Second text source; several validation paths mix it with i18nHelper, so moving a key between
     * the two changes which bundle resolves it.
     */
    private final I18nHelper errorI18n;
    /**
     * Supplies the maximum parameter value length, used both for the length checks and in messages
     * and info beans.
     */
    private final RavenConfigurationService configService;
    private final DatasetCsvParser csvParser;
    /**
     * Used only by buildDatasetKey to fill in the default version id for TEST keys that arrive
     * without a parameterized test id.
     */
    private final TestVersionManager testVersionManager;

    public DatasetServiceImpl(ParamTypePermissionService permissionService,
                              DatasetRestBeanFactory beanFactory,
                              DatasetManager datasetManager,
                              ParamTestListManager paramTestListManager,
                              DatasetProjectManager projectManager,
                              I18nHelper i18nHelper,
                              ParamTestListService paramTestListService,
                              ParameterService parameterService,
                              DatasetExportHelper exportHelper,
                              RavenConfigurationService configService,
                              RavenIssueLinkManager issueLinkManager,
                              TestRunManager testRunManager,
                              I18nHelper errorI18n,
                              DatasetCsvParser csvParser,
                              TestVersionManager testVersionManager) {
        this.permissionService = permissionService;
        this.beanFactory = beanFactory;
        this.datasetManager = datasetManager;
        this.paramTestListManager = paramTestListManager;
        this.projectManager = projectManager;
        this.i18nHelper = i18nHelper;
        this.paramTestListService = paramTestListService;
        this.parameterService = parameterService;
        this.exportHelper = exportHelper;
        this.configService = configService;
        this.issueLinkManager = issueLinkManager;
        this.testRunManager = testRunManager;
        this.errorI18n = errorI18n;
        this.csvParser = csvParser;
        this.testVersionManager = testVersionManager;
    }

    @Override
    public ServiceResultBean<Boolean> deleteDataset(long entityId, DatasetEntityType entityType) {
        // Passing null means a TEST key is completed with the entity's default version id by
        // buildDatasetKey.
        return deleteDatasetWithId(entityId, entityType, null);
    }

    @Override
    public ServiceResultBean<Boolean> deleteDatasetWithId(long entityId, DatasetEntityType entityType, Long parameterizedTestId) {

        DatasetKey datasetKey = buildDatasetKey(entityId, entityType, parameterizedTestId);

        // Uses the entity-level check isAllowed, not the dataset-level isAllowedDataset that
        // updates and imports use.
        if (!isAllowed(datasetKey)) {
            return ServiceResultBean.error(i18nHelper.getText("raven-parameterized-tests.dataset-dialog.not-allowed"),
                                           ErrorCollection.Reason.FORBIDDEN);
        }

        // The manager's boolean is wrapped as a success as is, so a false result still comes back
        // as a success with value false.
        return ServiceResultBean.success(datasetManager.deleteDataset(datasetKey));
    }

    @Override
    public ServiceResultBean<DatasetBean> getDataset(long entityId, DatasetEntityType entityType) {
        // Null parameterized test id, so TEST keys resolve to the default version as in
        // deleteDataset.
        return getDatasetWithId(entityId, entityType, null);
    }

    @Override
    public ServiceResultBean<DatasetBean> getDatasetWithId(long entityId,
                                                           DatasetEntityType entityType,
                                                           Long parameterizedTestId) {

        DatasetKey key = buildDatasetKey(entityId, entityType, parameterizedTestId);

        if (!isAllowed(key)) {
            return ServiceResultBean.error(i18nHelper.getText("raven-parameterized-tests.dataset-dialog.not-allowed"),
                                           ErrorCollection.Reason.FORBIDDEN);
        }
        // Read failures from the manager are reported as VALIDATION_FAILED with the manager's own
        // message.
        OperationResult<DatasetBean> result = datasetManager.getRows(key);
        if (result.failed()) {
            return ServiceResultBean.error(result.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        return ServiceResultBean.success(result.get());
    }

    @Override
    public void clearDataset(long entityId, DatasetEntityType entityType) {
        // No permission check runs here, unlike the other read and write paths.
        DatasetKey key = getDatasetNoId(entityId, entityType);
        // The empty dataset is written only when the delete reported true, so an entity that had
        // no dataset does not gain an empty one; the save result is not inspected.
        if (datasetManager.deleteDataset(key)) {
            datasetManager.saveDataset(key, new DatasetBean(Collections.emptyList(), key));
        }
    }

    @Override
    public ServiceResultBean<String> updateDataset(long entityId,
                                                   DatasetEntityType entityType,
                                                   DatasetRestBean restBean) {
        // Delegates with a null parameterized test id, so TEST keys use the default version.
        return updateDatasetWithId(entityId, entityType, null, restBean);
    }

    @Override
    public ServiceResultBean<String> updateDatasetWithId(long entityId,
                                                         DatasetEntityType entityType,
                                                         Long parameterizedTestId,
                                                         DatasetRestBean restBean) {
        DatasetKey datasetKey = buildDatasetKey(entityId, entityType, parameterizedTestId);
        // Validation must run before applying: it rejects forbidden or malformed input, and its
        // success value may carry a confirmation text about list conversion.
        ServiceResultBean<String> validated = validateUpdate(datasetKey, restBean);

        if (validated.hasErrors()) {
            return validated;
        }

        // Only reached when validation found no errors; the apply step reloads the parameter infos
        // itself rather than reusing the ones validation loaded.
        ErrorCollection returned = applyDatasetUpdate(datasetKey, restBean);
        if (returned.hasAnyErrors()) {
            return ServiceResultBean.error(returned);
        }

        // A non-empty validation result is the list-conversion confirmation built in
        // validateUpdate; it replaces the generic success text so the caller learns which lists
        // became ad hoc.
        if (!validated.getResult().isEmpty()) {
            return ServiceResultBean.success(validated.getResult());
        }
        return ServiceResultBean.success(i18nHelper.getText("raven-parameterized-tests.dataset-dialog.dataset-update-success"));

    }


    /**
     * Converts incoming list parameters that point at project or global lists not linked to the
     * entity's project into ad hoc lists, then saves. The DatasetRestBean is changed in place
     * before it is turned into a DatasetBean, so the saved rows carry the ad hoc scope and a null
     * list id.
     */
    private ErrorCollection applyDatasetUpdate(DatasetKey datasetKey, DatasetRestBean restBean) {
        ErrorCollection returned;
        // An error loading the stored parameter infos aborts the save and returns that error
        // collection.
        final ServiceResultBean<Set<ParamTypeInfoRestBean>> paramsResultBean = loadParamInfos(datasetKey);
        if (paramsResultBean.hasErrors()) {
            return paramsResultBean.getErrorCollection();
        }

        Set<ParamTypeInfoRestBean> deletedParams = paramsResultBean.getResult();

        // Matching relies on ParamTypeInfoRestBean equality between incoming infos and those
        // computed from the stored parameters; only the incoming objects are changed, never the
        // set members.
        restBean.getParams().stream()
                .map(ParamValuesRestBean::getParam)
                .map(ParamRestBean::getInfo)
                .filter(deletedParams::contains)
                .forEach(info -> {
                    // The list id is cleared together with the switch to PARAMETER_AD_HOC so the
                    // saved parameter no longer references the project or global list.
                    info.setListId(null);
                    info.setType(ParamType.LIST);
                    info.setParamTestListScope(CreationScope.PARAMETER_AD_HOC);
                });

        // Conversion happens after the mutation above, so the factory sees the ad hoc settings.
        OperationResult<DatasetBean> result = datasetManager
                .saveDataset(datasetKey, beanFactory.toDatasetBean(restBean, datasetKey));

        // An empty collection means the save succeeded.
        returned = new SimpleErrorCollection();

        if (result.failed()) {
            returned.addErrorMessage(result.getMessage(), ErrorCollection.Reason.SERVER_ERROR);
        }
        return returned;
    }

    @NotNull
    protected ServiceResultBean<Set<ParamTypeInfoRestBean>> loadParamInfos(DatasetKey datasetKey) {
        ServiceResultBean<Map<ParamRestBean, List<String>>> parameterResult = parameterService.getParameters(datasetKey);

        if (parameterResult.hasErrors()) {
            return ServiceResultBean.error(parameterResult.getErrorCollection());
        }
        return ServiceResultBean.success(listIdsOf(datasetKey.getEntityId(), datasetKey.getEntityType(), parameterResult));
    }

    /**
     * Returns the infos of project or global lists used by the dataset that are not associated
     * with the entity's project.
     */
    protected Set<ParamTypeInfoRestBean> listIdsOf(long entityId,
                                                   DatasetEntityType entityType,
                                                   ServiceResultBean<Map<ParamRestBean, List<String>>> resultBean) {
        // Without a project nothing can be compared, so an empty set is returned, which means no
        // list is converted and no confirmation text is produced.
        Optional<Project> optionalProject = entityType.getProject(projectManager, entityId);

        if (!optionalProject.isPresent()) {
            logger.debug("Project for entityId {} was not found.", entityId);
            return Collections.emptySet();
        }

        // A null parameter map is treated as empty. Despite the method name, the set holds whole
        // info objects, one per distinct info as equality defines it.
        return Optional.ofNullable(resultBean.getResult())
                       .map(Map::keySet)
                       .orElseGet(Collections::emptySet)
                       .stream()
                       .map(ParamRestBean::getInfo)
                       .filter(info -> info.getType() == ParamType.LIST)
                       .filter(info -> info.getParamTestListScope() == CreationScope.PROJECT ||
                                       info.getParamTestListScope() == CreationScope.GLOBAL)
                       .filter(info -> !isListInProject(optionalProject.get(), info.getListId()))
                       .collect(Collectors.toSet());
    }

    /**
     * True when the project's id is among the project ids the list manager reports for the list;
     * applied only to project or global list infos.
     */
    private Boolean isListInProject(Project project, int listId) {
        return paramTestListManager.getProjectIds(listId).contains(project.getId());
    }

    /**
     * Permission and value-length failures return at once; every later check adds to one
     * collection so the caller receives all remaining problems together. With no errors, the
     * result is either a confirmation text naming lists to convert or an empty string.
     */
    private ServiceResultBean<String> validateUpdate(DatasetKey datasetKey, DatasetRestBean restBean) {
        ErrorCollection errors = new SimpleErrorCollection();

        // Dataset-level permission is checked on the full key, including the parameterized test
        // id.
        if (!isAllowedDataset(datasetKey)) {
            errors.addErrorMessage(i18nHelper.getText("raven-parameterized-tests.dataset-dialog.not-allowed"),
                                   ErrorCollection.Reason.FORBIDDEN);
            return ServiceResultBean.error(errors);
        }

        // Returns a single message from errorI18n without running the other checks.
        if (exceedsValueLength(restBean)) {
            return ServiceResultBean.error(errorI18n.getText("raven-parameterized-tests.common.parameter.invalid-value"),
                                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        if (hasInvalidParamName(restBean)) {
            errors.addErrorMessage(i18nHelper.getText("raven-parameterized-tests.common.parameter-list.invalid-parameter-name"),
                                   ErrorCollection.Reason.VALIDATION_FAILED);
        }


        // If loading fails, its errors are kept and the list existence check below is skipped by
        // using an empty set.
        final ServiceResultBean<Set<ParamTypeInfoRestBean>> resultSet = loadParamInfos(datasetKey);
        if (resultSet.hasErrors()) {
            errors.addErrorCollection(resultSet.getErrorCollection());
        }
        // Ids of list parameters whose list is missing or not available to the entity's project;
        // they are joined with commas into the lists-not-found message, for example ids 3 and 8
        // give "3,8" in set iteration order.
        Set<Integer> errorLists = resultSet.hasErrors()
                ? Collections.emptySet()
                : listIdsNeedingCheck(restBean, datasetKey.getEntityId(), datasetKey.getEntityType(), resultSet.getResult());
        if (CollectionUtils.isNotEmpty(errorLists)) {
            errors.addErrorMessage(i18nHelper.getText("raven-parameterized-tests.dataset-dialog.lists-not-found",
                                                      Joiner.on(',').join(errorLists)),
                                   ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // Reading the stored dataset repeats the entity-level isAllowed check, so a FORBIDDEN
        // error from there can also end up in this collection.
        ServiceResultBean<DatasetBean> datasetResult = getDatasetWithId(datasetKey.getEntityId(),
                                                                        datasetKey.getEntityType(),
                                                                        datasetKey.getParameterizedTestId());
        if (datasetResult.hasErrors()) {
            errors.addErrorCollection(datasetResult.getErrorCollection());
        }

        // Incoming parameters with a real id (not -1) that the stored dataset no longer has are
        // rejected.
        List<Long> notExistingParams = datasetResult.hasErrors()
                ? Collections.emptyList()
                : removedParamIds(restBean, datasetResult.getResult());
        if (!notExistingParams.isEmpty()) {
            errors.addErrorMessage(i18nHelper.getText("raven-parameterized-tests.dataset-dialog.parameters-not-associated",
                                                      Joiner.on(',').join(notExistingParams)),
                                   ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // Ad hoc list parameters whose list id differs from the one stored for the same parameter
        // id are rejected.
        List<Integer> notExistingLists = datasetResult.hasErrors()
                ? Collections.emptyList()
                : listIdsToRemove(restBean, datasetResult.getResult());
        if (!notExistingLists.isEmpty()) {
            errors.addErrorMessage(i18nHelper.getText("raven-parameterized-tests.dataset-dialog.list-not-associated",
                                                      Joiner.on(',').join(notExistingLists)),
                                   ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // A non-combinatorial parameter with no values at all is rejected.
        if(hasEmptyNonCombinatorial(restBean)) {
            errors.addErrorMessage(
                    i18nHelper.getText("raven-parameterized-tests.dataset-dialog.empty-non-combinatorial"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // A combinatorial parameter with any null or empty value string is rejected.
        if(hasEmptyCombinatorial(restBean)) {
            errors.addErrorMessage(
                    i18nHelper.getText("raven-parameterized-tests.dataset-dialog.empty-combinatorial"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }


        // All errors gathered above are returned together.
        if (errors.hasAnyErrors()) {
            return ServiceResultBean.error(errors);
        }
        // resultSet is known to be error-free here, because a load error would have been added
        // above and returned. The listed ids are the lists applyDatasetUpdate will turn into ad
        // hoc lists, joined with ", ", for example "4, 9".
        Set<Integer> confirmationLists = matchingListIds(restBean, resultSet.getResult());
        if (!confirmationLists.isEmpty()) {
            return ServiceResultBean.success(i18nHelper
                    .getText("raven-parameterized-tests.dataset-dialog.project-lists-to-convert-to-adhoc"
                            , confirmationLists.stream()
                                                .map(String::valueOf)
                                                .collect(Collectors.joining(", "))));
        }
        // The empty string tells updateDatasetWithId that no confirmation text is needed and the
        // generic success message should be used.
        return ServiceResultBean.success("");

    }

    /**
     * Checks a dataset against fixed limits of one value per parameter and twenty parameters, plus
     * value length, parameter names and a ban on combinatorial parameters. No permission check is
     * made and no data is stored. Every failing check adds a message, so 21 parameters each with 2
     * values produce two messages.
     */
    @Override
    public ServiceResultBean<String> validateDataset(DatasetRestBean restBean) {

        ErrorCollection errors = new SimpleErrorCollection();

        List<ParamValuesRestBean> params = restBean.getParams();

        // Any single parameter with two or more values fails this check.
        if (params.stream().map(ParamValuesRestBean::getValues).anyMatch(v -> v.size() > 1)) {
            errors.addErrorMessage(i18nHelper.getText("import-export-resource.error.max-num-iterations-allowed", 1),
                                   ErrorCollection.Reason.VALIDATION_FAILED);
        }

        if (params.size() > 20) {
            errors.addErrorMessage(i18nHelper.getText("import-export-resource.error.max-num-parameters-allowed", 20),
                                   ErrorCollection.Reason.VALIDATION_FAILED);
        }

        if (exceedsValueLength(restBean)) {
            errors.addErrorMessage(errorI18n.getText("raven-parameterized-tests.common.parameter.invalid-value"),
                                   ErrorCollection.Reason.VALIDATION_FAILED);
        }

        if (hasInvalidParamName(restBean)) {
            errors.addErrorMessage(i18nHelper.getText("raven-parameterized-tests.common.parameter-list.invalid-parameter-name"),
                                   ErrorCollection.Reason.VALIDATION_FAILED);
        }

        if(hasCombinatorialParam(restBean)) {
            errors.addErrorMessage(
                    i18nHelper.getText("raven.modular-tests.test-call.combinatorial-parameters"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }


        if (errors.hasAnyErrors()) {
            return ServiceResultBean.error(errors);
        }

        return ServiceResultBean.success("");
    }

    /**
     * True when at least one parameter is marked combinatorial.
     */
    private boolean hasCombinatorialParam(DatasetRestBean bean) {
        return bean.getParams().stream().map(ParamValuesRestBean::getParam)
                .anyMatch(ParamRestBean::isCombinatorial);
    }

    /**
     * Streams every value of every parameter through the TextUtils helper with the configured
     * maximum; one value over the limit rejects the whole dataset.
     */
    private boolean exceedsValueLength(DatasetRestBean restBean) {
        int maxVarcharLength = configService.getMaxParamValueLength();
        return restBean.getParams()
                       .stream()
                       .map(ParamValuesRestBean::getValues)
                       .flatMap(Collection::stream)
                       .map(ParamValueRestBean::getValue)
                       .anyMatch(value -> TextUtils.isAboveCharLimitOrColumnSizeUtf8(value, maxVarcharLength));
    }

    @Override
    public ServiceResultBean<String> convertIterations(TestRunBean iterations) {
        // A null iteration list succeeds with an empty string. Otherwise the iterations are
        // converted to a DatasetRestBean only so they can be validated; the converted bean is not
        // returned.
        return Optional.ofNullable(iterations.getIterations())
                       .map(this::iterationsToDataset)
                       .map(restBean -> validateIterations(iterations, restBean))
                       .orElseGet(() -> ServiceResultBean.success(""));
    }

    @NotNull
    private ServiceResultBean<String> validateIterations(TestRunBean iterations,
                                                         DatasetRestBean restBean) {
        ErrorCollection errors = new SimpleErrorCollection();

        // The limit of 1000 applies only when at least one iteration has parameters, so 1001
        // iterations that all lack parameters pass this check.
        if (iterations.getIterations().stream().anyMatch(it -> CollectionUtils.isNotEmpty(it.getParameters()))
        && iterations.getIterations().size() > 1000) {
            errors.addErrorMessage(i18nHelper.getText("import-export-resource.error.max-num-iterations-allowed", 1000),
                                   ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // The parameter limit comes from the dataset manager, not a constant; a null parameter
        // list is treated as within the limit.
        int maxParams = datasetManager.getMaxParameters();
        if (Optional.ofNullable(restBean.getParams())
                    .map(List::size)
                    .map(size -> size > maxParams)
                    .orElse(false)) {
            errors.addErrorMessage(i18nHelper.getText("import-export-resource.error.max-num-parameters-allowed", maxParams),
                                   ErrorCollection.Reason.VALIDATION_FAILED);
        }

        if (hasInvalidParamName(restBean)) {
            errors.addErrorMessage(i18nHelper.getText("raven-parameterized-tests.common.parameter-list.invalid-parameter-name"),
                                   ErrorCollection.Reason.VALIDATION_FAILED);
        }

        if (hasEmptyNonCombinatorial(restBean)) {
            errors.addErrorMessage(
                    i18nHelper.getText("raven-parameterized-tests.dataset-dialog.empty-non-combinatorial"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // One parameter list per iteration, kept in iteration order for the duplicate checks
        // below.
        List<List<ParameterBean>> iterationParameters = iterations.getIterations().stream().map(IterationBean::getParameters).collect(Collectors.toList());

        // Fails when any single iteration repeats a parameter name.
        if (iterationParameters.stream().anyMatch(this::hasDuplicateNames)) {
            errors.addErrorMessage(i18nHelper.getText("raven-parameterized-tests.dataset.parameter.error.duplicated-parameters"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // A HashSet of lists collapses iterations whose parameter lists are equal element by
        // element in the same order, as ParameterBean equality defines; for example three
        // iterations where two match give a set of size 2, which is below 3.
        if (new HashSet<>(iterationParameters).size() < iterationParameters.size()) {
            errors.addErrorMessage(i18nHelper.getText("raven-parameterized-tests.dataset.parameter.error.duplicated-iterations"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // Each value goes through the list service's option value check; the message quotes the
        // configured maximum value length.
        if (restBean.getParams().stream()
                    .map(ParamValuesRestBean::getValues)
                    .flatMap(List::stream)
                    .map(ParamValueRestBean::getValue)
                    .map(paramTestListService::validateOptionValue)
                    .anyMatch(ErrorCollection::hasAnyErrors)) {
            errors.addErrorMessage(i18nHelper.getText("raven-parameterized-tests.api.param-values-too-long-error",
                                                      configService.getMaxParamValueLength()),
                                   ErrorCollection.Reason.VALIDATION_FAILED);
        }

        if (errors.hasAnyErrors()) {
            return ServiceResultBean.error(errors);
        }
        return ServiceResultBean.success("");
    }

    /**
     * Compares the parameter count with the number of distinct names, for example names a, b, a
     * give a set of size 2 below the count 3.
     */
    private boolean hasDuplicateNames(List<ParameterBean> iteration) {
        final Set<String> paramNames = iteration.stream().map(ParameterBean::getName).collect(Collectors.toSet());
        return iteration.size() > paramNames.size();
    }

    @Override
    public DatasetRestBean iterationsToDataset(List<IterationBean> iterations) {
        // Distinct parameter names in first-seen order across all iterations; they become the
        // dataset's columns.
        List<String> paramKeys = iterations.stream()
                                           .map(IterationBean::getParameters)
                                           .flatMap(Collection::stream)
                                           .map(ParameterBean::getName)
                                           .distinct()
                                           .collect(Collectors.toList());
        // Each iteration becomes a row with a value for every name, and grouping by name into a
        // LinkedHashMap keeps column order and row order, so every column list holds one value per
        // iteration. For example iterations {a=1} and {b=2} give names a, b and columns a to [1,
        // ""] and b to ["", 2].
        LinkedHashMap<String, List<String>> valuesMap = iterations
                .stream()
                .map(iteration -> rowValues(paramKeys, iteration))
                .map(LinkedHashMap::entrySet)
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(
                        Map.Entry::getKey,
                        LinkedHashMap::new,
                                Collectors.mapping(Map.Entry::getValue, Collectors.toList())
                        ));
        // Entries are copied to a list so that each one can be paired with its column position.
        List<Map.Entry<String, List<String>>> values = new ArrayList<>(valuesMap.entrySet());
        List<Integer> indices = IntStream.range(0, values.size()).boxed().collect(Collectors.toList());
        // Each column becomes a TEXT parameter at its position with its values indexed by row; no
        // iterations give an empty parameter list.
        List<ParamValuesRestBean> params = indices
                .stream()
                .map(index -> {
                    Map.Entry<String, List<String>> value = values.get(index);
                    return Pair.of(index, value);
                })
                .map(pair -> {
                    ParamRestBean param = toParamRest(pair.second(), pair.first());
                    List<ParamValueRestBean> paramValues = toParamValues(pair.second());
                    return new ParamValuesRestBean(param, paramValues);
                })
                .collect(Collectors.toList());

        return new DatasetRestBean(params);
    }

    /**
     * Builds one row keyed by every name in order. The keys are distinct, so the keep-first merge
     * function never applies, and values are never null because findParamValue substitutes an
     * empty string.
     */
    private LinkedHashMap<String, String> rowValues(List<String> paramKeys, IterationBean iteration) {
        return paramKeys
                .stream()
                .map(key -> findParamValue(iteration, key))
                .collect(Collectors.toMap(Pair::first, Pair::second, (s1, s2) -> s1, LinkedHashMap::new));
    }

    /**
     * The first parameter with the given name wins, so repeated names in one iteration use the
     * earliest value; a missing parameter or a null value becomes an empty string through
     * Optional.
     */
    private Pair<String, String> findParamValue(IterationBean iteration, String key) {
        return Pair.of(key, iteration.getParameters().stream()
                                     .filter(param -> key.equals(param.getName()))
                                     .findFirst()
                                     .map(ParameterBean::getValue)
                                     .orElse(""));
    }

    /**
     * Pairs each value with its row index, so a column [x, y] becomes values x at 0 and y at 1.
     */
    private List<ParamValueRestBean> toParamValues(Map.Entry<String, List<String>> entry) {
        return IntStream.range(0, entry.getValue().size())
                        .boxed()
                        .map(index -> {
                            String value = entry.getValue().get(index);
                            return Pair.of(index, value);
                        })
                        .map(pair -> new ParamValueRestBean(pair.second(), pair.first()))
                        .collect(Collectors.toList());
    }

    private ParamRestBean toParamRest(Map.Entry<String, List<String>> entry, Integer index) {
        // Id -1 marks a parameter not yet stored, the same marker removedParamIds and
        // listIdsToRemove skip; the type is always TEXT.
        return new ParamRestBean(-1, entry.getKey(), index, false, ParamTypeInfoRestBean.ofTextParam(ParamType.TEXT));
    }

    /**
     * True when a non-combinatorial parameter has an empty value list; combinatorial parameters
     * are ignored here.
     */
    private boolean hasEmptyNonCombinatorial(DatasetRestBean input) {
        return input.getParams().stream()
                .filter(it -> !it.getParam().isCombinatorial())
                .anyMatch(it -> it.getValues().isEmpty());
    }

    /**
     * True when any value of a combinatorial parameter is null or empty, per StringUtils.isEmpty;
     * a combinatorial parameter with no values at all passes.
     */
    private boolean hasEmptyCombinatorial(DatasetRestBean input) {
        return input.getParams().stream()
                .filter(it -> it.getParam().isCombinatorial())
                .map(ParamValuesRestBean::getValues)
                .flatMap(Collection::stream)
                .map(ParamValueRestBean::getValue)
                .anyMatch(StringUtils::isEmpty);
    }

    /**
     * Returns the ids of existing params of the DatasetRestBean that are not part of the stored dataset
     */
    protected List<Long> removedParamIds(DatasetRestBean restBean, DatasetBean dataset) {
        // Ids come from the stored rows' definitions. For example stored ids 5 and 7 against
        // incoming ids 5, -1 and 8 give [8], since -1 marks a new parameter.
        List<Long> validIds = collectParamIds(dataset);
        return restBean.getParams()
                       .stream()
                       .map(ParamValuesRestBean::getParam)
                       .map(ParamRestBean::getId)
                       .filter(id -> id != -1)
                       .filter(id -> !validIds.contains(id))
                       .collect(Collectors.toList());

    }

    /**
     * One id per stored row, in row order.
     */
    private List<Long> collectParamIds(DatasetBean dataset) {
        return dataset.getRows()
                .stream()
                .map(DatasetRow::getDefinition)
                .map(ParamDefinition::getId)
                .collect(Collectors.toList());
    }

    /**
     * Returns the list ids of ad hoc list params that don't match the list stored for that param
     */
    private List<Integer> listIdsToRemove(DatasetRestBean restBean, DatasetBean dataset) {
        // Only stored (id not -1) ad hoc list parameters with a real list id are checked. For
        // example a stored parameter 5 using list 12 sent with list 13 yields [13], and a
        // parameter whose stored row has no list also yields its incoming list id.
        Map<Long, Integer> validListIds = paramListIdMap(dataset);
        return restBean.getParams()
                       .stream()
                       .map(ParamValuesRestBean::getParam)
                       .filter(param -> param.getId() != -1)
                       .filter(this::isAdHocListParam)
                       .filter(paramId -> !matchesListId(paramId, validListIds))
                       .map(ParamRestBean::getInfo)
                       .map(ParamTypeInfoRestBean::getListId)
                       .collect(Collectors.toList());

    }

    /**
     * Maps each stored parameter id to its list id, leaving out non-list parameters; stored rows
     * must have distinct parameter ids, since Collectors.toMap rejects a repeated key.
     */
    private Map<Long, Integer> paramListIdMap(DatasetBean dataset) {
        return dataset.getRows()
                .stream()
                .map(DatasetRow::getDefinition)
                .map(param -> Pair.of(param.getId(), listIdOf(param)))
                .filter(pair -> pair.second().isPresent())
                .collect(Collectors.toMap(Pair::first, pair -> pair.second().get()));
    }

    /**
     * Empty for non-list types; for LIST the type info is cast to ListParamBean to read the list
     * id.
     */
    private Optional<Integer> listIdOf(ParamDefinition paramDef) {
        return Optional.of(paramDef)
                       .map(ParamDefinition::getTypeInfo)
                       .filter(def -> def.getType() == ParamType.LIST)
                       .map(ListParamBean.class::cast)
                       .map(ListParamBean::getListId);
    }

    /**
     * Both null and -1 count as no list assigned, so such parameters are not compared against
     * stored list ids.
     */
    private boolean isAdHocListParam(ParamRestBean param) {
        return param.getInfo().getType() == ParamType.LIST &&
               param.getInfo().getParamTestListScope() == CreationScope.PARAMETER_AD_HOC &&
               param.getInfo().getListId() != null &&
               param.getInfo().getListId() != -1;
    }

    /**
     * A parameter with no stored list id gives false, so listIdsToRemove reports it.
     */
    private boolean matchesListId(ParamRestBean param, Map<Long, Integer> validListIds) {
        return Optional.ofNullable(validListIds.get(param.getId()))
                       .map(validListId -> validListId.equals(param.getInfo().getListId()))
                       .orElse(false);
    }

    /**
     * Returns all list ids from the DatasetRestBean whose param info is contained in the given set
     */
    private Set<Integer> matchingListIds(DatasetRestBean restBean, Set<ParamTypeInfoRestBean> matchedInfos) {
        // The set removes repeats, so a list used by several converted parameters is named once in
        // the confirmation text.
        return restBean
                .getParams()
                .stream()
                .map(ParamValuesRestBean::getParam)
                .map(ParamRestBean::getInfo)
                .filter(matchedInfos::contains)
                .map(ParamTypeInfoRestBean::getListId)
                .collect(Collectors.toSet());
    }

    private Set<Integer> listIdsNeedingCheck(DatasetRestBean restBean,
                                             long entityId,
                                             DatasetEntityType entityType,
                                             Set<ParamTypeInfoRestBean> matchedInfos) {
        // Only list parameters are examined; the collected list ids feed the lists-not-found
        // message in validateUpdate.
        return restBean
                .getParams()
                .stream()
                .map(ParamValuesRestBean::getParam)
                .map(ParamRestBean::getInfo)
                .filter(info -> info.getType() == ParamType.LIST)
                .filter(info -> needsListCheck(info, entityId, entityType, matchedInfos))
                .map(ParamTypeInfoRestBean::getListId)
                .collect(Collectors.toSet());
    }

    private boolean hasInvalidParamName(DatasetRestBean restBean) {
        // Parameter names are checked with the list-name validator; any name producing errors
        // fails the dataset.
        return restBean.getParams()
                       .stream()
                       .map(ParamValuesRestBean::getParam)
                       .map(ParamRestBean::getName)
                       .map(paramTestListService::validateListName)
                       .anyMatch(ErrorCollection::hasAnyErrors);
    }

    @Override
    public boolean datasetExists(long entityId, DatasetEntityType entityType) {
        // Returns the entity-level permission result for the key without asking the dataset
        // manager whether rows exist.
        return isAllowed(getDatasetNoId(entityId, entityType));
    }

    @Override
    public boolean isAllowed(DatasetKey datasetKey) {

        // a called step without an entity id is always allowed
        if(datasetKey.getEntityId() == -1L && datasetKey.getEntityType() == DatasetEntityType.CALLED_STEP)
            return true;
        // Every other key defers to its entity type's permission rule for the entity id alone.
        return datasetKey.getEntityType().hasPermission(permissionService, datasetKey.getEntityId());
    }

    private boolean isAllowedDataset(DatasetKey key) {
        // Unlike isAllowed, the full key is passed, so the rule may also take the parameterized
        // test id into account.
        return key.getEntityType().hasDatasetPermission(permissionService, key);
    }

    @Override
    public ServiceResultBean<DatasetRestBean> copyDatasetBetween(long entityId,
                                                                 String fromEntityType,
                                                                 long parameterizedTestId,
                                                                 String toEntityType) {
        // Unknown type strings are rejected before any key is built, with the same message for
        // source and target.
        Optional<DatasetEntityType> fromType = DatasetEntityType.forValue(fromEntityType);
        if(!fromType.isPresent())
            return ServiceResultBean.error("Entity Type not valid.", ErrorCollection.Reason.VALIDATION_FAILED);

        Optional<DatasetEntityType> toType = DatasetEntityType.forValue(toEntityType);
        if(!toType.isPresent())
            return ServiceResultBean.error("Entity Type not valid.", ErrorCollection.Reason.VALIDATION_FAILED);

        // The target key is built from parameterizedTestId as its entity id; both keys get a null
        // parameterized test id, so TEST keys use the default version.
        return copyDataset(getDatasetNoId(entityId, fromType.get()), getDatasetNoId(parameterizedTestId, toType.get()));
    }

    @Override
    public ServiceResultBean<DatasetRestBean> copyDataset(DatasetKey fromKey, DatasetKey toKey) {
        // Reading goes through getDatasetWithId, so the source's entity-level permission applies.
        // Nothing is saved here; the caller receives the prepared bean.
        final ServiceResultBean<DatasetBean> datasetResultBean = getDatasetWithId(fromKey.getEntityId(),
                                                                                  fromKey.getEntityType(),
                                                                                  fromKey.getParameterizedTestId());

        if (datasetResultBean.hasErrors()) {
           return ServiceResultBean.error(datasetResultBean.getErrorMessages(), datasetResultBean.getErrorReason());
        }
        return copyDatasetContent(fromKey, toKey, datasetResultBean.getResult());
    }

    private ServiceResultBean<DatasetRestBean> copyDatasetContent(DatasetKey fromKey,
                                                                  DatasetKey toKey,
                                                                  DatasetBean fromDataset) {
        // Turns the stored dataset into its REST form, then resolves the project ids of source and
        // target; either lacking a project ends the copy with an error.
        OperationResult<DatasetRestBean> result = beanFactory.toDatasetRestBean(fromDataset);
        if (result.failed()) {
            return ServiceResultBean.error(result.getMessage(), ErrorCollection.Reason.SERVER_ERROR);
        }

        ServiceResultBean<Long> from = resolveEntity(fromKey.getEntityType(), fromKey.getEntityId());
        if (from.hasErrors()) {
            return ServiceResultBean.error(from.getErrorMessages(), from.getErrorReason());
        }

        ServiceResultBean<Long> to = resolveEntity(toKey.getEntityType(), toKey.getEntityId());
        if (to.hasErrors()) {
            return ServiceResultBean.error(to.getErrorMessages(), to.getErrorReason());
        }


        DatasetRestBean returned = result.get();
        // resetParam only tests the two project ids for equality, so their order in this call does
        // not change the outcome.
        returned.getParams().forEach(param -> resetParam(from.getResult(), to.getResult(), param));

        return ServiceResultBean.success(returned);
    }

    private ServiceResultBean<Long> resolveEntityId(String entityTypeValue, long entityId) {
        // Converts the type string and resolves the entity's project id; an unknown type yields
        // the same error text as copyDatasetBetween.
        return DatasetEntityType.forValue(entityTypeValue)
                                .map(type -> resolveEntity(type, entityId))
                                .orElseGet(() -> ServiceResultBean.error("Entity Type not valid.", ErrorCollection.Reason.VALIDATION_FAILED));

    }

    private ServiceResultBean<Long> resolveEntity(DatasetEntityType type, long entityId) {
        // The success value is the project id, not the entity id; a type that yields no project
        // for the id returns a VALIDATION_FAILED error.
        return type.getProject(projectManager, entityId)
                     .map(Project::getId)
                     .map(ServiceResultBean::success)
                     .orElseGet(() -> ServiceResultBean.error("Entity type does not support this action", ErrorCollection.Reason.VALIDATION_FAILED));
    }

    @Override
    public ServiceResultBean<DatasetRestBean> assignEntity(DatasetRestBean dataset,
                                                           long entityId,
                                                           String entityType,
                                                           long parameterizedTestId) {
        // Only the project of the entity named by entityId and entityType is resolved;
        // parameterizedTestId is used as is as the second id given to resetParam.
        ServiceResultBean<Long> to = resolveEntityId(entityType, entityId);

        if (to.hasErrors()) {
            return ServiceResultBean.error(to.getErrorMessages(), to.getErrorReason());
        }
        // The given bean is changed in place and then returned inside the result.
        dataset.getParams().forEach(param -> resetParam(to.getResult(), parameterizedTestId, param));
        return ServiceResultBean.success(dataset);
    }

    /**
     * Every parameter gets id -1, so a later save treats it as new. Non-list parameters stop
     * there. Ad hoc lists only lose their list id. Project or global lists are kept when both ids
     * are equal, for example 10 and 10, and otherwise become ad hoc with no list, for example 10
     * and 11.
     */
    private void resetParam(long targetProjectId, long currentProjectId, ParamValuesRestBean param) {
        ParamRestBean paramRestBean = param.getParam();
        paramRestBean.setId(-1);
        ParamTypeInfoRestBean info = paramRestBean.getInfo();
        if (ParamType.LIST != info.getType()) {
            return;
        }
        if (CreationScope.PARAMETER_AD_HOC == info.getParamTestListScope()) {
            info.setListId(null);
            return;
        }

        if(targetProjectId != currentProjectId) {
            info.setParamTestListScope(CreationScope.PARAMETER_AD_HOC);
            info.setListId(null);
        }
    }

    /**
     * Checks if a list is missing or not available to the dataset owner
     */
    private boolean needsListCheck(ParamTypeInfoRestBean info,
                                   long entityId,
                                   DatasetEntityType entityType,
                                   Set<ParamTypeInfoRestBean> sourceDataset) {
        // Any scope other than PROJECT or GLOBAL, such as ad hoc, is only checked for existence.
        if (info.getParamTestListScope() != CreationScope.PROJECT &&
            info.getParamTestListScope() != CreationScope.GLOBAL) {
            return isMissingList(info);
        }

        // For project and global lists the entity's project decides; an entity without a project
        // is always flagged.
        return entityType.getProject(projectManager, entityId)
                     .map(target -> isUnavailableList(info, target, sourceDataset))
                     .orElse(Boolean.TRUE);
    }

    private boolean isMissingList(ParamTypeInfoRestBean input) {
        // A null or -1 list id is never reported; any other id is reported when the list manager
        // says it does not exist.
        return Optional.of(input)
                       .map(ParamTypeInfoRestBean::getListId)
                       .filter(listId -> listId != -1)
                       .filter(listId -> !paramTestListManager.exists(listId))
                       .isPresent();
    }

    private boolean isUnavailableList(ParamTypeInfoRestBean info,
                                      Project target,
                                      Set<ParamTypeInfoRestBean> sourceDataset) {
        // Ids of -1 are skipped; an id not available in the target project is reported unless the
        // stored dataset already used the same list.
        return Optional.of(info)
                .filter(it -> it.getListId() != -1)
                .filter(it -> !paramTestListManager.isAvailableInProject(it.getListId(), target.getId()))
                // if the list is not available it may have been found in the source dataset
                // using the scope and listId from there
                .filter(it -> !containsSameList(sourceDataset, it))
                .isPresent();
    }

    private boolean containsSameList(Set<ParamTypeInfoRestBean> sourceDataset, ParamTypeInfoRestBean it) {
        // Matches an equal info from the stored set whose non-null list id equals the incoming
        // one.
        return sourceDataset.stream()
                     .filter(sourceParam -> sourceParam.equals(it))
                     .map(ParamTypeInfoRestBean::getListId)
                     .filter(Objects::nonNull)
                     .anyMatch(sourceListId -> sourceListId.equals(it.getListId()));
    }

    @Override
    public ServiceResultBean<String> validateExport(DatasetRestBean restBean, DatasetKey key) {
        // Entity-level permission is checked before building the CSV; the helper's result, a CSV
        // string on success, is returned directly.
        if (!isAllowed(key)) {
            return ServiceResultBean.error(i18nHelper.getText("raven-parameterized-tests.dataset-dialog.not-allowed"),
                                           ErrorCollection.Reason.FORBIDDEN);
        }

        return exportHelper.buildCsv(restBean);
    }

    private ServiceResultBean<Long> resolveDatasetOwner(Issue testIssue,
                                                        Issue testPlanIssue,
                                                        DatasetEntityType entityType) {
        // TEST owns its dataset directly, TEST_TP through the test plan to test link id and
        // TEST_RUN through the test run id; any other type yields a NOT_FOUND error.
        switch (entityType) {
            case TEST:
                return ServiceResultBean.success(testIssue.getId());
            case TEST_TP:
                return findTestPlanLink(testIssue, testPlanIssue);
            case TEST_RUN:
                return findTestRun(testIssue, testPlanIssue);
            default:
                return ServiceResultBean.error(errorI18n.getText("raven-parameterized-tests.error.invalid-entity-type"),
                                               ErrorCollection.Reason.NOT_FOUND);
        }
    }

    private ServiceResultBean<Long> findTestPlanLink(Issue testIssue, Issue testPlanIssue) {
         // The link is looked up from plan to test with the TESTPLAN_TEST type; a null link gives
         // NOT_FOUND naming both issue keys.
         return Optional.ofNullable(issueLinkManager
                 .getIssueLink(testPlanIssue, testIssue, RavenIssueLinkType.TESTPLAN_TEST))
                 .map(link -> ServiceResultBean.success((long)link.getID()))
                 .orElseGet(() ->
                            ServiceResultBean.error(errorI18n.getText("view-issue-testplan-tests-section.linknotfound",
                                                                      testPlanIssue.getKey(),
                                                                      testIssue.getKey()),
                                                    ErrorCollection.Reason.NOT_FOUND));
    }

    private ServiceResultBean<Long> findTestRun(Issue testIssue, Issue testExecIssue) {
        // The second issue is passed as the execution issue when looking up the run; no run gives
        // the NOT_FOUND built below.
        return testRunManager.findTestRunOptional(testExecIssue, testIssue)
                             .map(testRun -> ServiceResultBean.success((long)testRun.getID()))
                             .orElseGet(() -> testRunNotFound(testIssue, testExecIssue));
    }

    private ServiceResultBean<Long> testRunNotFound(Issue testIssue, Issue testExecIssue) {
        // The message names the execution issue key first and the test issue key second.
        return ServiceResultBean.error(errorI18n.getText("public-rest-api.testrun-notfound",
                                                         testExecIssue.getKey(),
                                                         testIssue.getKey()),
                                       ErrorCollection.Reason.NOT_FOUND);
    }

    @Override
    public ServiceResultBean<DatasetExportResult> exportDatasetFile(Issue testIssue,
                                                                    @Nullable Issue testEntityIssue,
                                                                    Boolean includeEmptyDataset,
                                                                    DatasetEntityType entityType,
                                                                    @Nullable Long parameterizedTestId) {
        // Steps run in order: resolve the owning entity id, load or build the dataset, convert it,
        // validate and build the CSV, then zip; each failure returns its messages with the HTTP
        // status it carried.
        ServiceResultBean<Long> entityIdResult = resolveDatasetOwner(testIssue, testEntityIssue, entityType);
        if (!entityIdResult.isValid()) {
            return ServiceResultBean.error(entityIdResult.getErrorMessages(), entityIdResult.getHttpStatusCode());
        }

        // The resolved id is the owner id (issue, link or test run id) that the dataset key needs
        // for the given type.
        DatasetKey datasetKey = buildDatasetKey(entityIdResult.getResult(), entityType, parameterizedTestId);
        ServiceResultBean<DatasetBean> datasetResult = getExportableDataset(datasetKey, includeEmptyDataset);
        if (!datasetResult.isValid()) {
            return ServiceResultBean.error(datasetResult.getErrorMessages(), datasetResult.getHttpStatusCode());
        }

        DatasetBean dataset = datasetResult.getResult();
        // The conversion result is read with get() without checking for failure.
        DatasetRestBean restBean = beanFactory.toDatasetRestBean(dataset).get();
        ServiceResultBean<String> validationResult = validateExport(restBean, datasetKey);
        if (validationResult.hasErrors()) {
            return ServiceResultBean.error(validationResult.getErrorMessages(), validationResult.getHttpStatusCode());
        }
        // On success the validation result is the CSV text produced by the export helper.
        String validatedPayload = validationResult.getResult();
        // The entity type decides the file name from the entity id; the same name is given to the
        // zip and to the export result.
        String fileName = datasetKey.getEntityType().getExportFileName(exportHelper, datasetKey.getEntityId());
        // A zip failure message becomes an HTTP 500 error; a successful zip is returned as bytes
        // with the file name.
        return exportHelper
                .zip(validatedPayload, fileName)
                .map(zip -> ServiceResultBean.success(new DatasetExportResult(fileName, zip.toByteArray())))
                .orElseGet(s -> ServiceResultBean.error(s,
                                                        Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()));
    }

    private ServiceResultBean<DatasetBean> getExportableDataset(DatasetKey datasetKey,
                                                                boolean includeEmptyDataset) {
        // Reading goes through getDatasetWithId, so the entity-level permission applies here as
        // well.
        ServiceResultBean<DatasetBean> datasetResult = getDatasetWithId(datasetKey.getEntityId(),
                                                                        datasetKey.getEntityType(),
                                                                        datasetKey.getParameterizedTestId());
        if (!datasetResult.isValid()) {
            return datasetResult;
        }

        DatasetBean result = datasetResult.getResult();
        if (CollectionUtils.isEmpty(result.getRows())) {
            // an empty dataset is only replaced by a built one when requested
            if (!includeEmptyDataset) {
                return ServiceResultBean.error(errorI18n.getText("raven.export-dataset.dataset-not-found"),
                                               Response.Status.NOT_FOUND.getStatusCode());
            }
            // The manager builds a default dataset for the key; if that is also empty the export
            // fails with 404 as well.
            result = datasetManager.buildDefaultDataset(datasetKey).getDataset();

            if (CollectionUtils.isEmpty(result.getRows())) {
                return ServiceResultBean.error(errorI18n.getText("raven.export-dataset.dataset-not-found"), Response.Status.NOT_FOUND.getStatusCode());
            }
        }
        return ServiceResultBean.success(result);
    }

    @Override
    public ServiceResultBean<DatasetInfoBean> getDatasetInfo(long entityId,
                                                             DatasetEntityType entityType,
                                                             Long parameterizedTestId) {
        // The stored parameters for the key are combined with the configured maximum value length
        // and the manager's maximum parameter count.
        ServiceResultBean<Map<ParamRestBean, List<String>>> parameters = parameterService
                .getParameters(buildDatasetKey(entityId, entityType, parameterizedTestId));
        if (parameters.hasErrors()) {
            return ServiceResultBean.error(parameters.getErrorMessages(), parameters.getHttpStatusCode());
        }
        DatasetInfoBean infoBean = new DatasetInfoBean(parameters.getResult(), configService.getMaxParamValueLength(), datasetManager.getMaxParameters());
        return ServiceResultBean.success(infoBean);
    }

    @Override
    public ServiceResultBean<DatasetInfoBean> getDatasetInfoById(long parameterizedTestId) {
        // Same as getDatasetInfo, but the parameters are looked up by parameterized test id alone.
        ServiceResultBean<Map<ParamRestBean, List<String>>> parameters = parameterService
                .getParametersById(parameterizedTestId);
        if (parameters.hasErrors()) {
            return ServiceResultBean.error(parameters.getErrorMessages(), parameters.getHttpStatusCode());
        }
        DatasetInfoBean infoBean = new DatasetInfoBean(parameters.getResult(), configService.getMaxParamValueLength(), datasetManager.getMaxParameters());
        return ServiceResultBean.success(infoBean);
    }

    @Override
    public ErrorCollection importDatasetFile(Issue testIssue, Issue testEntityIssue,
                                             DatasetEntityType entityType,
                                             FilePart filePart,
                                             @Nullable Long parameterizedTestId) {
        // Steps run in order: resolve the owner, check dataset-level permission, decode the upload
        // as UTF-8, parse it with comma separators, build a dataset and save it. Each failure
        // returns a collection with one message, and an empty collection means the dataset was
        // saved.
        ServiceResultBean<Long> entityIdResult = resolveDatasetOwner(testIssue, testEntityIssue, entityType);
        if (entityIdResult.hasErrors()) {
            return entityIdResult.getErrorCollection();
        }

        DatasetKey key = buildDatasetKey(entityIdResult.getResult(), entityType, parameterizedTestId);
        // Dataset-level permission on the full key, the same rule validateUpdate applies.
        if (!entityType.hasDatasetPermission(permissionService, key)) {
            return new SimpleErrorCollection(i18nHelper
                    .getText("raven-parameterized-tests.dataset-dialog.not-allowed"),
                                             ErrorCollection.Reason.FORBIDDEN);
        }
        // A decoding failure is reported as a CSV parsing error with SERVER_ERROR rather than the
        // underlying message.
        OperationResult<String> fileContent = FileUtils.getEncodedContent(filePart, StandardCharsets.UTF_8);

        if (fileContent.failed()) {
            return new SimpleErrorCollection(errorI18n.getText("import-file.error.parsing-csv"),
                                                                    ErrorCollection.Reason.SERVER_ERROR);
        }

        // Parser messages are passed through with VALIDATION_FAILED.
        OperationResult<List<List<String>>> csv = csvParser.parseCsv(fileContent.get(), ",");
        if (csv.failed()) {
            return new SimpleErrorCollection(csv.getMessage(),
                                                                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // The key is handed to the parser so the built dataset belongs to the target entity.
        OperationResult<DatasetBean> dataset = csvParser.buildDataset(key, csv.get());
        if (dataset.failed()) {
            return new SimpleErrorCollection(dataset.getMessage(),
                                             ErrorCollection.Reason.VALIDATION_FAILED);
        }

        OperationResult<DatasetBean> result = datasetManager.saveDataset(key, dataset.get());
        ErrorCollection returned = new SimpleErrorCollection();
        if (result.failed()) {
            returned.addErrorMessage(result.getMessage(), ErrorCollection.Reason.SERVER_ERROR);
        }
        return returned;
    }

    @Override
    public ErrorCollection importDatasetBetween(DatasetKey sourcedatasetKey, DatasetKey currentProjectKey) {
        // The copy reads the source under its entity-level permission and resets parameter ids and
        // lists for the target's project; nothing is written yet.
        ServiceResultBean<DatasetRestBean> restResult = copyDataset(sourcedatasetKey, currentProjectKey);

        if(restResult.hasErrors()){
            logger.error("Error obtaining the dataset from (id: {}, entityType: {})  to import to (id: {}, entityType: {})",
                    sourcedatasetKey.getEntityId(),
                    sourcedatasetKey.getEntityType(),
                    currentProjectKey.getEntityId(),
                    currentProjectKey.getEntityType());
            // Whatever the original reason, copy errors are reported as SERVER_ERROR after logging
            // both keys.
            return new SimpleErrorCollection(restResult.getErrorMessages(), ErrorCollection.Reason.SERVER_ERROR);
        }

        // A source without parameters succeeds without touching the target.
        if(CollectionUtils.isEmpty(restResult.getResult().getParams()))
            return new SimpleErrorCollection();

        // The full update path runs, including validateUpdate and the ad hoc conversion; a
        // confirmation text in its success result is dropped here.
        ServiceResultBean<String> currentProjectDataset = updateDatasetWithId(currentProjectKey.getEntityId(),
                currentProjectKey.getEntityType(),
                currentProjectKey.getParameterizedTestId(),
                restResult.getResult());

        if(currentProjectDataset.hasErrors()){
            logger.error("Error importing dataset from (id: {}, entityType: {})  to (id: {}, entityType: {})",
                    sourcedatasetKey.getEntityId(),
                    sourcedatasetKey.getEntityType(),
                    currentProjectKey.getEntityId(),
                    currentProjectKey.getEntityType());
            // Update errors are also reported as SERVER_ERROR, after logging both keys.
            return new SimpleErrorCollection(currentProjectDataset.getErrorMessages(), ErrorCollection.Reason.SERVER_ERROR);
        }

        return new SimpleErrorCollection();
    }

    private DatasetKey getDatasetNoId(long entityId, DatasetEntityType entityType) {
        // A null parameterized test id lets buildDatasetKey pick the default version for TEST
        // keys.
        return buildDatasetKey(entityId, entityType, null);
    }

    @Override
    public DatasetKey buildDatasetKey(long entityId, DatasetEntityType entityType, Long parameterizedTestId) {
        // Only TEST keys without a parameterized test id are completed: entity 42 whose default
        // version id is 3 gives the key (42, TEST, 3).
        if (entityType == DatasetEntityType.TEST && parameterizedTestId == null) {
            return DatasetKey.of(entityId,
                                                  entityType,
                    (long) testVersionManager.getDefaultVersionId(entityId));
        } else {
            // Other types, or a TEST key with an explicit id, keep the given id, which may be
            // null.
            return DatasetKey.of(entityId, entityType, parameterizedTestId);
        }
    }
}
