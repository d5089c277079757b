package com.soldara.raven.service.executionresult;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.rest.api.v1.imports.beans.ImportRequest;
import com.soldara.raven.service.impl.result.ImportExecutionResult;
import java.io.File;
import java.util.EnumSet;

/**
 * Imports execution results.
 */
@RavenComponent
public interface ImportExecutionResultsService {
    /**
     * validationOptions picks the optional checks for each of the three entry points.
     */
    ImportExecutionResult importResultsFromFile(String resultFormat, File resultFile, ImportRequest importRequest, EnumSet<BeanValidatorService.Capability> validationOptions);

    /**
     * The framework is chosen by the caller, not derived from the part here.
     */
    ImportExecutionResult importResultsFromPart(FilePart resultPart, ImportRequest importRequest, ExecutionFramework executionFramework, EnumSet<BeanValidatorService.Capability> validationOptions);

    /**
     * Takes a result that is already converted, so no report is read.
     */
    ImportExecutionResult importResultBean(ExecutionResultBean executionResultBean, ImportRequest importRequest, EnumSet<BeanValidatorService.Capability> validationOptions);
}
