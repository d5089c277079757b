package com.soldara.raven.service.customtesttype;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.rest.internal.customtesttype.bean.CopyTestTypeBean;
import com.soldara.raven.rest.internal.customtesttype.bean.CreateContextBean;
import com.soldara.raven.rest.internal.customtesttype.bean.CustomTestTypeConfigBean;
import com.soldara.raven.rest.internal.customtesttype.bean.OptionInfoBean;
import com.soldara.raven.rest.internal.customtesttype.bean.UpdateContextBean;
import java.util.List;

/**
 * Context operations of the custom test type field, with permission and input checks.
 */
@RavenComponent
public interface ContextService {
    /**
     * Results come wrapped in ServiceResultBean, unlike the OperationResult of ContextManager.
     */
    ServiceResultBean<Long> createContext(CreateContextBean createContextBean);

    ServiceResultBean<CustomTestTypeConfigBean> getTestTypeConfig(boolean isSourceTestType);

    ServiceResultBean<CopyTestTypeBean> getCopyTestType(boolean isSourceTestType);

    ServiceResultBean<Long> updateContext(UpdateContextBean updateContextBean);

    ServiceResultBean<Boolean> removeContext(long fieldConfigId);

    ServiceResultBean<Boolean> setContextEnabled(boolean isSourceTestType, long fieldConfigId);

    ServiceResultBean<List<OptionInfoBean>> getOptionInfos(boolean isSourceTestType, long fieldConfigId);

    ServiceResultBean<Integer> updateRanks(boolean isSourceTestType, long fieldConfigId, List<Long> contextOptionIds);

    ServiceResultBean<Long> duplicateContext(long fieldConfigId);
}
