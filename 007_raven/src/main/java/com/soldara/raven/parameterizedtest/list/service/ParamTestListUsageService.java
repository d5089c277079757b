package com.soldara.raven.parameterizedtest.list.service;

import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.parameterizedtest.list.bean.ParamTestListBean;

/**
 * Makes a global value list available in a project (a reference) and removes the reference.
 */
@RavenComponent
public interface ParamTestListUsageService {

    ServiceResultBean<ParamTestListBean> getListUsage(CreationScope scope, Long entityId, Integer listId);

    /**
     * Removes the reference; the project's parameters that used the list keep their values as text.
     */
    ErrorCollection deleteListUsage(CreationScope scope, Long entityId, Integer listId);
}
