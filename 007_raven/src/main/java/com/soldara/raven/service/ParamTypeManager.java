package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParam;

import java.util.Optional;

/**
 * The types of test parameters.
 */
@RavenComponent
public interface ParamTypeManager {

    /**
     * Stores the parameter for the entity of its dataset, tied to the list with the id when one is given;
     * empty when the list does not exist.
     */
    Optional<ParamDBBean> createParam(DatasetParam param, Integer listId);

    /** The scope of the parameter list with the id; empty when there is no such list. */
    Optional<CreationScope> findListScope(int listId);
}
