package com.soldara.raven.repository.parameterizedtests;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListOptDBBean;
import com.soldara.raven.model.parameterizedtests.SelectedValueDBBean;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;

import org.apache.commons.collections.CollectionUtils;

public class ParamRepositoryImpl implements ParamRepository {

    private final ActiveObjects activeObjects;

    public ParamRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<ParamDBBean> findById(int id) {
        return Optional.ofNullable(activeObjects.get(ParamDBBean.class, id));
    }

    @Override
    public SelectedValueDBBean addSelectedOption(ParamDBBean param, int rank, ParamTestListOptDBBean option) {
        // The option's current value is written to VALUE next to OPTION_ID.
        return activeObjects.create(SelectedValueDBBean.class, new DBParam("PARAM_ID", param.getID()),
                new DBParam("RANK", rank), new DBParam("TYPE", ParamType.LIST),
                new DBParam("OPTION_ID", option.getID()), new DBParam("VALUE", option.getValue()));
    }

    @Override
    public SelectedValueDBBean addSelectedValue(ParamDBBean param, int rank, String value) {
        // A TEXT value is written with no OPTION_ID column set.
        return activeObjects.create(SelectedValueDBBean.class, new DBParam("PARAM_ID", param.getID()),
                new DBParam("RANK", rank), new DBParam("TYPE", ParamType.TEXT), new DBParam("VALUE", value));
    }

    @Override
    public void updateParamType(Set<Integer> paramIds, ParamType type) {
        // A null or empty set does nothing.
        if (CollectionUtils.isEmpty(paramIds)) {
            return;
        }
        // Both the parameters and their selected values get the type, so a value's type matches
        // its parameter's. Each row is saved on its own.
        for (ParamDBBean param : ActiveObjectsUtil.findWithList(activeObjects, ParamDBBean.class, null, "ID",
                paramIds.toArray())) {
            param.setType(type);
            param.save();
        }
        for (SelectedValueDBBean value : ActiveObjectsUtil.findWithList(activeObjects, SelectedValueDBBean.class,
                null, "PARAM_ID", paramIds.toArray())) {
            value.setType(type);
            value.save();
        }
    }
}
