package com.soldara.raven.service.customtesttype;

import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.internal.customtesttype.bean.CopyTestTypeBean;
import com.soldara.raven.rest.internal.customtesttype.bean.CreateContextBean;
import com.soldara.raven.rest.internal.customtesttype.bean.CustomTestTypeConfigBean;
import com.soldara.raven.rest.internal.customtesttype.bean.OptionInfoBean;
import com.soldara.raven.rest.internal.customtesttype.bean.UpdateContextBean;
import com.soldara.raven.util.OperationResult;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Field configuration contexts of the custom test type field.
 */
@RavenComponent
public interface ContextManager {
    OperationResult<Long> createContext(CreateContextBean input, boolean ignoreProjectAssociations);

    OperationResult<CustomTestTypeConfigBean> getContextInfo(boolean isTestType);

    OperationResult<CopyTestTypeBean> getCopyInfo(boolean isTestType);

    OperationResult<Boolean> deleteContext(long contextId);

    OperationResult<Long> updateContext(UpdateContextBean input, boolean ignoreProjectAssociations);

    OperationResult<Long> copyContext(long copyContextId);

    OperationResult<Boolean> validateTestTypeOptions(boolean testType, long contextId);

    OperationResult<List<OptionInfoBean>> getOptionInfos(boolean testType, long contextId);

    OperationResult<Map<Long, Set<Long>>> getOptionMappings(boolean testType, FieldConfigScheme scheme);

    /**
     * Unlike the other methods, gives a plain list with no OperationResult to carry an error.
     */
    List<Long> getProjectIds(boolean testType, long contextId);

    /**
     * Gives a bare count with no OperationResult to carry an error.
     */
    int countMatchingOptions(boolean testType, long rootId, List<Long> projectIds);
}
