package com.soldara.raven.webwork.preferences.parameterizedtests;

import org.jetbrains.annotations.Nullable;

public interface ParameterizedTestsListAction {

    // scope of the parameter lists: global or project
    String getScope();

    /**
     * Upper bound the page allows for one parameter value, taken from configuration.
     */
    int getMaxParamValueSize();

    @Nullable
    String getEntityId();

    @Nullable
    String getProjectKey();

}
