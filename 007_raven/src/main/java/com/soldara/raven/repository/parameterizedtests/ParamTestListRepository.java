package com.soldara.raven.repository.parameterizedtests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.model.parameterizedtests.ParamTestListDBBean;

import java.util.List;
import java.util.Optional;

/**
 * The lists of values of dataset parameters.
 */
@RavenComponent
public interface ParamTestListRepository {

    Optional<ParamTestListDBBean> findById(int id);

    /**
     * Only lists of the given scope match the name.
     */
    List<ParamTestListDBBean> findByName(String name, CreationScope scope);

    int countByName(String name, CreationScope scope);

    ParamTestListDBBean createList(String name, CreationScope scope);

    /**
     * A list owned by one parameter, the scope entity.
     */
    ParamTestListDBBean createAdHocList(String name, int scopeEntityId);
}
