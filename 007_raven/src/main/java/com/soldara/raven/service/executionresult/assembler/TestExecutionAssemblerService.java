/*
 * Declares a single operation that turns an import request into an IssueResponse; the target issue
 * key may be null.
 */
package com.soldara.raven.service.executionresult.assembler;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.api.v1.imports.beans.IssueResponse;
import com.soldara.raven.rest.api.v1.imports.beans.ImportRequest;

import org.jetbrains.annotations.Nullable;

@RavenComponent
public interface TestExecutionAssemblerService {

    IssueResponse assembleTestExecution(ImportRequest importRequest, @Nullable String issueKey);

}
