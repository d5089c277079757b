package com.soldara.raven.rest.internal.parameterizedtest.factory;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.parameterizedtest.param.ParamRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.util.OperationResult;

import java.util.Optional;

/**
 * Converts datasets between the REST and domain forms. The two toDatasetRestBean variants differ
 * in how they obtain each parameter's type info.
 */
@RavenComponent
public interface DatasetRestBeanFactory {

    /**
     * Keeps each parameter's id from the REST bean.
     */
    DatasetBean toDatasetBean(DatasetRestBean datasetRestBean, DatasetKey datasetKey);

    /**
     * Creates a dataset whose parameter definitions carry no ids.
     * To keep the ids, use {@link #toDatasetBean(DatasetRestBean, DatasetKey)}.
     */
    DatasetBean toDatasetBeanWithoutIds(DatasetRestBean datasetRestBean, DatasetKey datasetKey);

    OperationResult<DatasetRestBean> toDatasetRestBean(DatasetBean datasetBean);

    OperationResult<DatasetRestBean> toDatasetRestBean(DatasetBean datasetBean, DatasetRestBean currentRestBean);

    /**
     * Retrieves a param rest bean from the param definition, or an empty result if its type info
     * cannot be resolved.
     */
    Optional<ParamRestBean> resolveParamRestBean(ParamDefinition existing);
}
