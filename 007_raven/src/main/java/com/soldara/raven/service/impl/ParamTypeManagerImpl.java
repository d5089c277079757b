package com.soldara.raven.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.model.parameterizedtests.ParamListLinkDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListDBBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParam;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.service.ParamTypeManager;

import java.util.Optional;

import net.java.ao.DBParam;

/**
 * Stores the parameters of dataset keys.
 */
public class ParamTypeManagerImpl implements ParamTypeManager {

    private final ActiveObjects activeObjects;

    public ParamTypeManagerImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<ParamDBBean> createParam(DatasetParam param, Integer listId) {
        // A null listId makes a text parameter.
        final ParamTestListDBBean list = listId == null ? null : activeObjects.get(ParamTestListDBBean.class, listId);
        // A list id that names no list creates nothing at all.
        if (listId != null && list == null) {
            return Optional.empty();
        }
        final ParamDefinition definition = param.getDefinition();
        final DatasetKey key = param.getKey();
        // The type is LIST exactly when a list is linked. The sub entity id is the key's
        // parameterized test id.
        final ParamDBBean created = activeObjects.create(ParamDBBean.class,
                new DBParam(ParamDBBean.NAME, definition.getName()),
                new DBParam(ParamDBBean.TYPE, list == null ? ParamType.TEXT : ParamType.LIST),
                new DBParam(ParamDBBean.RANK, definition.getRank()),
                new DBParam(ParamDBBean.IS_COMBINATORIAL, definition.isCombinatorial()),
                new DBParam(ParamDBBean.PARAM_ENTITY_TYPE, key.getEntityType()),
                new DBParam(ParamDBBean.ENTITY_ID, key.getEntityId()),
                new DBParam(ParamDBBean.SUB_ENTITY_ID, key.getParameterizedTestId()));
        // The link needs the new parameter's ID, so it is created only after the parameter.
        if (list != null) {
            activeObjects.create(ParamListLinkDBBean.class,
                    new DBParam(ParamListLinkDBBean.PARAM_ID, created.getID()),
                    new DBParam(ParamListLinkDBBean.PARAM_TEST_LIST_ID, list.getID()));
        }
        return Optional.of(created);
    }

    @Override
    public Optional<CreationScope> findListScope(int listId) {
        // Empty when no list has this id.
        return Optional.ofNullable(activeObjects.get(ParamTestListDBBean.class, listId))
                .map(ParamTestListDBBean::getCreationScope);
    }
}
