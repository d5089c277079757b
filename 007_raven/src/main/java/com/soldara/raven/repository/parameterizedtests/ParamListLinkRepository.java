package com.soldara.raven.repository.parameterizedtests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.parameterizedtests.ParamListLinkDBBean;

import java.util.List;
import java.util.Set;

/**
 * The links from dataset parameters to the value lists they take their options from.
 */
@RavenComponent
public interface ParamListLinkRepository {

    ParamListLinkDBBean createLink(int paramId, int listId);

    /**
     * Every link whose list is the given one.
     */
    List<ParamListLinkDBBean> getLinksByListId(Integer listId);

    /**
     * A null or empty set does nothing.
     */
    void deleteByParamIds(Set<Integer> paramIds);
}
