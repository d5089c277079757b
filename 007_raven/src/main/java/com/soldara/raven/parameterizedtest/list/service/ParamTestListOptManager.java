package com.soldara.raven.parameterizedtest.list.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.parameterizedtest.list.bean.ParamListOptionBean;

import java.util.List;

/**
 * Stores the options of the parameter value lists.
 */
@RavenComponent
public interface ParamTestListOptManager {

    /** Adds the values as options of the list, ranked in the given order. */
    List<ParamListOptionBean> createOptions(List<String> values, int listId);

    /**
     * Makes the values the options of the list, in that order. Options kept keep their id; removed options
     * that parameters have selected become text values.
     */
    List<ParamListOptionBean> updateOptions(int listId, CreationScope scope, List<String> values);

    /**
     * New options are ranked from this count, so they follow the existing ones.
     */
    int countOptions(int listId);
}
