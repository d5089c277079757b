package com.soldara.raven.parameterizedtest.list.helper;

import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.parameterizedtests.CreationScope;

/**
 * Checks that the user may read the value lists of a scope.
 */
@RavenComponent
public interface ParamListValidatorHelper {

    /**
     * A project scope needs a project the user can browse; the global scope needs the global permission,
     * or a project the user can browse when one is given.
     */
    ErrorCollection validateScopeAccess(CreationScope scope, Long entityId);

    /** The scope check, and that the list exists. */
    ErrorCollection validateListInfoAccess(CreationScope scope, Long entityId, Integer listId);
}
