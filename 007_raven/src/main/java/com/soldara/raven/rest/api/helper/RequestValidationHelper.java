package com.soldara.raven.rest.api.helper;

import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.rest.api.v1.imports.beans.ImportRequest;

/**
 * Checks the requests of the import endpoints before anything is imported.
 */
@RavenComponent
public interface RequestValidationHelper {

    /**
     * Errors when the request names a project, test execution or test plans that do not exist or
     * are of the wrong type, or a test execution other than the results' own.
     */
    ErrorCollection validateImportRequest(ExecutionResultBean executionResultBean, ImportRequest importRequest);
}
