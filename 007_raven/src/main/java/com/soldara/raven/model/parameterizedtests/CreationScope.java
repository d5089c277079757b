package com.soldara.raven.model.parameterizedtests;

/**
 * Defines in which context the list was created.
 */
public enum CreationScope {
    /** Defines a list as being project specific */
    PROJECT,
    /** Defines a list as being global */
    GLOBAL,
    /** Defines a list as being ad hoc to a parameter */
    PARAMETER_AD_HOC,
}
