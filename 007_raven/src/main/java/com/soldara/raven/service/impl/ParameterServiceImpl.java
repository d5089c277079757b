package com.soldara.raven.service.impl;

import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.Dataset;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamValue;
import com.soldara.raven.parameterizedtest.param.ParamRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.factory.DatasetRestBeanFactory;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.ParameterService;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The parameters of a dataset in REST form, each with its values in row order. The dataset is the one the key
 * uses: its own stored dataset or, where it has none, the one it inherits (see {@link DatasetManager#getDataset}).
 * A parameterized test id is the id of a test version; its dataset is that of the version's test.
 */
public class ParameterServiceImpl implements ParameterService {

    private static final Logger LOG = LoggerFactory.getLogger(ParameterServiceImpl.class);

    private final DatasetManager datasetManager;
    private final DatasetRestBeanFactory beanFactory;
    private final TestVersionManager testVersionManager;

    public ParameterServiceImpl(DatasetManager datasetManager,
                                DatasetRestBeanFactory beanFactory,
                                TestVersionManager testVersionManager) {
        this.datasetManager = datasetManager;
        this.beanFactory = beanFactory;
        this.testVersionManager = testVersionManager;
    }

    @Override
    public ServiceResultBean<Map<ParamRestBean, List<String>>> getParameters(DatasetKey datasetKey) {
        // Without a key or entity type there is nothing to look up, so this is a validation
        // failure.
        if (datasetKey == null || datasetKey.getEntityType() == null) {
            return ServiceResultBean.error("No dataset was given.", ErrorCollection.Reason.VALIDATION_FAILED);
        }
        final Dataset dataset;
        try {
            // A failed read becomes a server error for the caller, logged with the key.
            dataset = datasetManager.getDataset(datasetKey);
        } catch (RuntimeException e) {
            LOG.error("The parameters of the dataset {} could not be read", datasetKey, e);
            return ServiceResultBean.error("The parameters of the dataset could not be read.",
                                           ErrorCollection.Reason.SERVER_ERROR);
        }
        // A missing dataset or content gives a success with no parameters.
        final List<DatasetRow> rows = Optional.ofNullable(dataset)
                .map(Dataset::getContent)
                .map(DatasetBean::getRows)
                .orElseGet(Collections::emptyList);
        return toParameters(datasetKey, rows);
    }

    @Override
    public ServiceResultBean<Map<ParamRestBean, List<String>>> getParametersById(long parameterizedTestId) {
        final Optional<TestVersion> version = testVersionManager.findVersion(parameterizedTestId);
        // The version must exist and name its test, since the test's id forms the key.
        if (!version.isPresent() || version.get().getEntityId() == null) {
            LOG.debug("The parameterized test {} was not found.", parameterizedTestId);
            return ServiceResultBean.error("The parameterized test " + parameterizedTestId + " was not found.",
                                           ErrorCollection.Reason.NOT_FOUND);
        }
        // Key: the version's test, entity type TEST, and the version id as the parameterized test
        // id.
        return getParameters(DatasetKey.of(version.get().getEntityId(), DatasetEntityType.TEST, parameterizedTestId));
    }

    /**
     * The parameters in the order of the dataset (by rank). One parameter whose type cannot be given in REST
     * form fails the whole result, as the dataset's REST form does.
     */
    private ServiceResultBean<Map<ParamRestBean, List<String>>> toParameters(DatasetKey datasetKey, List<DatasetRow> rows) {
        // Insertion order keeps the rows' order.
        final Map<ParamRestBean, List<String>> parameters = new LinkedHashMap<>();
        for (DatasetRow row : rows) {
            // Rows without a definition are skipped, not reported.
            if (row == null || row.getParamDefinition() == null) {
                continue;
            }
            final Optional<ParamRestBean> param = beanFactory.resolveParamRestBean(row.getParamDefinition());
            // The first parameter that cannot be resolved fails the whole result; parameters
            // already collected are dropped.
            if (!param.isPresent()) {
                LOG.warn("The parameter {} of the dataset {} could not be resolved",
                         row.getParamDefinition().getName(), datasetKey);
                return ServiceResultBean.error("Failed to fetch the parameter " + row.getParamDefinition().getName() + ".",
                                               ErrorCollection.Reason.SERVER_ERROR);
            }
            parameters.put(param.get(), valuesOf(row));
        }
        return ServiceResultBean.success(parameters);
    }

    private static List<String> valuesOf(DatasetRow row) {
        // Values are ordered by index; a row with no values gets an empty list.
        return Optional.ofNullable(row.getValues())
                .orElseGet(Collections::emptyList)
                .stream()
                .sorted(Comparator.comparingInt(ParamValue::getIndex))
                .map(ParamValue::getValue)
                .collect(Collectors.toList());
    }
}
