/*
 * Declares a single operation that builds a TestExecutionImportBean from one execution result and
 * its import request, checked against a non-null set of validator capabilities.
 */
package com.soldara.raven.service.executionresult.assembler;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.rest.api.v1.imports.beans.ImportRequest;
import com.soldara.raven.service.executionresult.BeanValidatorService;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestExecutionImportBean;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

@RavenComponent
public interface TestAssemblerService {

    TestExecutionImportBean assembleTest(ExecutionResultBean executionResult, ImportRequest importRequest, @NotNull EnumSet<BeanValidatorService.Capability> validatorEnums);

}
