package com.soldara.raven.repository.parameterizedtests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListOptDBBean;
import com.soldara.raven.model.parameterizedtests.SelectedValueDBBean;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;

import java.util.Optional;
import java.util.Set;

/**
 * Dataset parameters and the values selected for them in each row.
 */
@RavenComponent
public interface ParamRepository {

    Optional<ParamDBBean> findById(int id);

    /**
     * Stores the option's value together with its id, under the LIST type.
     */
    SelectedValueDBBean addSelectedOption(ParamDBBean param, int rank, ParamTestListOptDBBean option);

    /**
     * Stores free text under the TEXT type, with no option.
     */
    SelectedValueDBBean addSelectedValue(ParamDBBean param, int rank, String value);

    /**
     * Changes the type of the parameters and of all their selected values, so that the two match.
     */
    void updateParamType(Set<Integer> paramIds, ParamType type);
}
