package com.soldara.raven.repository.parameterizedtests;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.parameterizedtests.ParamTestListOptDBBean;
import com.soldara.raven.model.parameterizedtests.SelectedValueDBBean;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;

public class ParamTestListOptRepositoryImpl implements ParamTestListOptRepository {

    private final ActiveObjects activeObjects;

    public ParamTestListOptRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<ParamTestListOptDBBean> findById(long id) {
        return Optional.ofNullable(activeObjects.get(ParamTestListOptDBBean.class, id));
    }

    @Override
    public List<ParamTestListOptDBBean> findByListId(int listId) {
        return Arrays.asList(activeObjects.find(ParamTestListOptDBBean.class,
                Query.select().where("LIST_ID = ?", listId).order("RANK ASC")));
    }

    @Override
    public ParamTestListOptDBBean create(String value, int rank, Integer listId) {
        return activeObjects.create(ParamTestListOptDBBean.class, new DBParam("VALUE", value),
                new DBParam("RANK", rank), new DBParam("LIST_ID", listId));
    }

    @Override
    public void deleteByParamIds(Set<Integer> paramIds) {
        // A null or empty set converts nothing and runs no query.
        if (CollectionUtils.isEmpty(paramIds)) {
            return;
        }
        // Only values that point at an option are read. Plain text values are left as they are.
        List<SelectedValueDBBean> values = ActiveObjectsUtil.findWithList(activeObjects, SelectedValueDBBean.class,
                "OPTION_ID IS NOT NULL", "PARAM_ID", paramIds.toArray());
        for (SelectedValueDBBean value : values) {
            // The option's text is copied before the link is cleared, so the parameter keeps
            // showing the same value as text.
            value.setValue(value.getOption().getValue());
            value.setOption(null);
            value.save();
        }
    }
}
