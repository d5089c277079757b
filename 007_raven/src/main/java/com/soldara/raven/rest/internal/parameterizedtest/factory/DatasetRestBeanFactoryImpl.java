/*
 * Converts datasets between the REST form (DatasetRestBean holding ParamValuesRestBean entries)
 * and the domain form (DatasetBean holding DatasetRow entries). Going inward, each parameter's
 * ParamType turns the REST type info into domain type info with the help of ParamTypeManager. The
 * variant without ids sets every definition id to -1. Going outward, one overload resolves each
 * row's type info through the manager and fails if any row cannot be resolved. The other reuses
 * parameter beans from the current REST bean, matched by name, and falls back to text type info.
 * Values are copied one by one in both directions, keeping each value and its rank.
 */
package com.soldara.raven.rest.internal.parameterizedtest.factory;

import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow;
import com.soldara.raven.parameterizedtest.dataset.bean.IssueLinkHelper;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamValue;
import com.soldara.raven.parameterizedtest.param.ParamRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamTypeInfoRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValueRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValuesRestBean;
import com.soldara.raven.service.ParamTypeManager;
import com.soldara.raven.util.OperationResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DatasetRestBeanFactoryImpl implements DatasetRestBeanFactory {

    /**
     * Used in both directions, by toTypeInfo on the way in and toTypeInfoRestBean on the way out,
     * to build type info.
     */
    private final ParamTypeManager paramTypeManager;

    public DatasetRestBeanFactoryImpl(ParamTypeManager paramTypeManager) {
        this.paramTypeManager = paramTypeManager;
    }

    @Override
    public DatasetBean toDatasetBean(DatasetRestBean datasetRestBean, DatasetKey datasetKey) {
        // Rows keep the order of the params in the request.
        List<DatasetRow> rows = toDatasetRows(datasetRestBean.getParams());
        return new DatasetBean(rows, datasetKey);
    }

    @Override
    public DatasetBean toDatasetBeanWithoutIds(DatasetRestBean datasetRestBean, DatasetKey datasetKey) {
        List<DatasetRow> rows = datasetRestBean.getParams().stream()
                .map(this::toDatasetRowWithoutIds)
                .collect(Collectors.toList());
        return new DatasetBean(rows, datasetKey);
    }

    private List<DatasetRow> toDatasetRows(List<ParamValuesRestBean> paramValuesRestBeans) {
        return paramValuesRestBeans.stream()
                .map(this::toDatasetRow)
                .collect(Collectors.toList());
    }

    private DatasetRow toDatasetRow(ParamValuesRestBean paramValuesRestBean) {
        ParamDefinition paramDefinition = toParamDefinition(paramValuesRestBean);
        List<ParamValue> paramValues = toParamValues(paramValuesRestBean);
        return new DatasetRow(paramDefinition, paramValues);
    }

    /**
     * The parameter's own ParamType decides how the REST info maps to domain type info. The id,
     * name, rank and combinatorial flag are copied unchanged.
     */
    private ParamDefinition toParamDefinition(ParamValuesRestBean paramValuesRestBean) {
        ParamRestBean paramRestBean = paramValuesRestBean.getParam();
        ParamTypeInfoRestBean paramTypeInfoRestBean = paramRestBean.getInfo();
        IssueLinkHelper paramTypeInfo = paramTypeInfoRestBean.getType().toTypeInfo(paramTypeManager, paramTypeInfoRestBean);
        return new ParamDefinition(
                paramRestBean.getId(),
                paramRestBean.getName(),
                paramRestBean.getRank(),
                paramRestBean.isCombinatorial(),
                paramTypeInfo);
    }

    private DatasetRow toDatasetRowWithoutIds(ParamValuesRestBean paramValuesRestBean) {
        ParamDefinition paramDefinition = toParamDefinitionWithoutId(paramValuesRestBean);
        List<ParamValue> paramValues = toParamValues(paramValuesRestBean);
        return new DatasetRow(paramDefinition, paramValues);
    }

    private ParamDefinition toParamDefinitionWithoutId(ParamValuesRestBean paramValuesRestBean) {
        ParamRestBean paramRestBean = paramValuesRestBean.getParam();
        ParamTypeInfoRestBean paramTypeInfoRestBean = paramRestBean.getInfo();
        IssueLinkHelper paramTypeInfo = paramTypeInfoRestBean.getType().toTypeInfo(paramTypeManager, paramTypeInfoRestBean);
        // The id is always -1 here, whatever the request carried; every other field is built the
        // same way as in toParamDefinition.
        return new ParamDefinition(
                -1,
                paramRestBean.getName(),
                paramRestBean.getRank(),
                paramRestBean.isCombinatorial(),
                paramTypeInfo);
    }

    /**
     * Keeps the original order, and each value keeps its own rank.
     */
    private List<ParamValue> toParamValues(ParamValuesRestBean paramValuesRestBean) {
        return paramValuesRestBean.getValues().stream()
                .map(v -> new ParamValue(v.getValue(), v.getRank()))
                .collect(Collectors.toList());
    }

    @Override
    public OperationResult<DatasetRestBean> toDatasetRestBean(DatasetBean datasetBean) {
        // Every row is resolved first, so a failure is detected only after all rows have been
        // tried.
        List<Optional<ParamValuesRestBean>> paramValuesList = datasetBean.getRows().stream()
                .map(this::findParamValuesRestBean)
                .collect(Collectors.toList());
        // One unresolved row fails the whole conversion with no partial result. For example, with
        // three rows where the second resolves empty, the call returns this failure.
        if (paramValuesList.stream().anyMatch(o -> !o.isPresent())) {
            return OperationResult.fail("Failed to fetch parameters.");
        }
        // Every optional is present at this point, so get cannot throw.
        List<ParamValuesRestBean> params = paramValuesList.stream()
                .map(Optional::get)
                .collect(Collectors.toList());
        return OperationResult.success(new DatasetRestBean(params));
    }

    @Override
    public OperationResult<DatasetRestBean> toDatasetRestBean(DatasetBean datasetBean, DatasetRestBean currentRestBean) {
        // Builds a lookup by name from the current bean. If two params share a name, the merge
        // function keeps the first; for example, two params both named "os" map to the first one's
        // bean.
        Map<String, ParamRestBean> paramsByName = currentRestBean.getParams().stream()
                .map(ParamValuesRestBean::getParam)
                .collect(Collectors.toMap(ParamRestBean::getName, p -> p, (p1, p2) -> p1));

        // This overload never fails: a row whose name is missing from the current bean gets text
        // type info instead of causing an error.
        List<ParamValuesRestBean> params = datasetBean.getRows().stream()
                .map(datasetRow -> toParamValuesRestBean(paramsByName, datasetRow))
                .collect(Collectors.toList());

        return OperationResult.success(new DatasetRestBean(params));
    }

    @NotNull
    private ParamValuesRestBean toParamValuesRestBean(Map<String, ParamRestBean> paramsByName, DatasetRow datasetRow) {
        String paramName = datasetRow.getParamDefinition().getName();
        List<ParamValue> paramValues = datasetRow.getValues();
        return Optional.ofNullable(paramsByName.get(paramName))
                .map(p -> new ParamValuesRestBean(p, toParamValueRestBeans(paramValues)))
                .orElseGet(() -> new ParamValuesRestBean(
                        toParamRestBeanWithTextInfo(datasetRow.getParamDefinition()),
                        toParamValueRestBeans(paramValues)));
    }

    private Optional<ParamValuesRestBean> findParamValuesRestBean(DatasetRow datasetRow) {
        return resolveParamRestBean(datasetRow.getParamDefinition())
                .map(paramRestBean -> new ParamValuesRestBean(paramRestBean, toParamValueRestBeans(datasetRow.getValues())));
    }

    private List<ParamValueRestBean> toParamValueRestBeans(List<ParamValue> paramValues) {
        return paramValues.stream()
                .map(v -> new ParamValueRestBean(v.getValue(), v.getRank()))
                .collect(Collectors.toList());
    }

    /**
     * Keeps the definition's ParamType but none of its list data, because ofTextParam leaves
     * options, list id and scope null.
     */
    private ParamRestBean toParamRestBeanWithTextInfo(ParamDefinition paramDefinition) {
        ParamType type = paramDefinition.getTypeInfo().getType();
        return new ParamRestBean(
                paramDefinition.getId(),
                paramDefinition.getName(),
                paramDefinition.getRank(),
                paramDefinition.isCombinatorial(),
                ParamTypeInfoRestBean.ofTextParam(type));
    }

    /**
     * The ParamType decides whether REST type info can be built. An empty result is passed on,
     * which makes findParamValuesRestBean empty and makes toDatasetRestBean(DatasetBean) fail.
     */
    @Override
    public Optional<ParamRestBean> resolveParamRestBean(ParamDefinition paramDefinition) {
        return paramDefinition.getTypeInfo().getType()
                .toTypeInfoRestBean(paramTypeManager, paramDefinition)
                .map(info -> new ParamRestBean(
                        paramDefinition.getId(),
                        paramDefinition.getName(),
                        paramDefinition.getRank(),
                        paramDefinition.isCombinatorial(),
                        info));
    }
}
