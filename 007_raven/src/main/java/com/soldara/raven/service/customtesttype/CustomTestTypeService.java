package com.soldara.raven.service.customtesttype;

import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.customtesttype.ContextTestTypeBean;
import com.soldara.raven.beans.customtesttype.CustomTestTypeBean;
import com.soldara.raven.rest.internal.customtesttype.bean.CreateCustomTestTypeBean;
import com.soldara.raven.rest.internal.customtesttype.bean.IntegrityMapBean;
import com.soldara.raven.rest.internal.customtesttype.bean.UpdateCustomTestTypeRankBean;
import java.util.List;

/**
 * Custom test type operations for the REST layer.
 */
@RavenComponent
public interface CustomTestTypeService {
    ServiceResultBean<List<ContextTestTypeBean>> getContexts(String customTestTypeKey);

    ServiceResultBean<CustomTestTypeBean> create(CreateCustomTestTypeBean createBean);

    ServiceResultBean<String> setDefault(CustomTestTypeBean setBean);

    ServiceResultBean<String> changeAvailability(CustomTestTypeBean customTestTypeBean);

    ServiceResultBean<String> copyGlobalContext(boolean isTestType, long contextId);

    ServiceResultBean<String> updateOption(CustomTestTypeBean updateBean);

    ServiceResultBean<List<CustomTestTypeBean>> updateRank(UpdateCustomTestTypeRankBean bean);

    /**
     * Reports problems through Jira's ErrorCollection rather than a ServiceResultBean, as
     * validateIntegrityMap does.
     */
    ErrorCollection deleteOption(Long idOptionToDelete, Long idOptionToMap, boolean applyMapping, String customTestType);

    ErrorCollection validateIntegrityMap(boolean isTestType, long contextId, IntegrityMapBean integrityMap);
}
