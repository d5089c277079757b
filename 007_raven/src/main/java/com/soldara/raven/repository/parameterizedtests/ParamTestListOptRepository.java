package com.soldara.raven.repository.parameterizedtests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.parameterizedtests.ParamTestListOptDBBean;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The options of the parameter value lists.
 */
@RavenComponent
public interface ParamTestListOptRepository {

    Optional<ParamTestListOptDBBean> findById(long id);

    /**
     * The options come ordered by rank, lowest first.
     */
    List<ParamTestListOptDBBean> findByListId(int listId);

    ParamTestListOptDBBean create(String value, int rank, Integer listId);

    /**
     * Turns the options selected as values of the parameters into plain text values.
     */
    void deleteByParamIds(Set<Integer> paramIds);
}
