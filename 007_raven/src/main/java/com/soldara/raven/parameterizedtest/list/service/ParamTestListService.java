package com.soldara.raven.parameterizedtest.list.service;

import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.parameterizedtest.list.bean.ParamListInfoBean;
import com.soldara.raven.parameterizedtest.list.bean.ParamTestListBean;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Creates, changes, lists and deletes parameter value lists, checking the user's permissions.
 */
@RavenComponent
public interface ParamTestListService {

    ServiceResultBean<ParamTestListBean> createList(ParamTestListBean listBean);

    ServiceResultBean<ParamTestListBean> updateList(ParamTestListBean listBean, boolean updateOptions);

    ServiceResultBean<List<ParamTestListBean>> getListsByProject(long projectId);

    ServiceResultBean<List<ParamTestListBean>> getListsByScope(CreationScope scope, @Nullable Long entityId);

    ServiceResultBean<List<ParamTestListBean>> getGlobalLists();

    ErrorCollection deleteList(int id, CreationScope scope, Long entityId);

    /** The parameters that use the list, and its options. */
    ServiceResultBean<ParamListInfoBean> getListInfo(Integer listId, CreationScope creationScope, Long entityId);

    /** The parameters that use any of the lists. */
    ServiceResultBean<ParamListInfoBean> getListInfoByIds(List<Long> listIds, Long entityId, CreationScope creationScope);

    /**
     * The returned collection holds the problems found with the name.
     */
    ErrorCollection validateListName(String listName);

    /**
     * The returned collection holds the problems found with the value.
     */
    ErrorCollection validateOptionValue(String optionValue);
}
