package com.soldara.raven.service.executionresult;

import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.rest.api.v1.imports.beans.ImportRequest;
import java.util.EnumSet;
import org.jetbrains.annotations.NotNull;

/**
 * Validates imported execution results.
 */
@RavenComponent
public interface BeanValidatorService {
    /**
     * capabilities must not be null. An empty set asks for none of the optional checks.
     */
    ErrorCollection validate(ImportRequest request, ExecutionResultBean bean, @NotNull EnumSet<BeanValidatorService.Capability> capabilities);

    /**
     * Optional checks that an import asks for.
     */
    enum Capability {
        TEST_RUN_CUSTOM_FIELDS,
        TEST_STEP_CUSTOM_FIELDS
    }
}
