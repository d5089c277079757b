package com.soldara.raven.repository.parameterizedtests;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.parameterizedtests.ParamListLinkDBBean;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;

public class ParamListLinkRepositoryImpl implements ParamListLinkRepository {

    private final ActiveObjects activeObjects;

    public ParamListLinkRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public ParamListLinkDBBean createLink(int paramId, int listId) {
        return activeObjects.create(ParamListLinkDBBean.class, new DBParam("PARAM_ID", paramId),
                new DBParam("PARAM_TEST_LIST_ID", listId));
    }

    @Override
    public List<ParamListLinkDBBean> getLinksByListId(Integer listId) {
        // A null listId is compared with "= ?", which matches no row in SQL.
        return Arrays.asList(activeObjects.find(ParamListLinkDBBean.class,
                Query.select().where("PARAM_TEST_LIST_ID = ?", listId)));
    }

    @Override
    public void deleteByParamIds(Set<Integer> paramIds) {
        // Returns before any query for a null or empty set.
        if (CollectionUtils.isEmpty(paramIds)) {
            return;
        }
        // The links are loaded first and then deleted as entities.
        List<ParamListLinkDBBean> links = ActiveObjectsUtil.findWithList(activeObjects, ParamListLinkDBBean.class,
                null, "PARAM_ID", paramIds.toArray());
        activeObjects.delete(links.toArray(new ParamListLinkDBBean[0]));
    }
}
