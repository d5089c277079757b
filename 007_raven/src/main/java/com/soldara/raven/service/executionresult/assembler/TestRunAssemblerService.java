/*
 * Declares a single operation that builds ExecutionImportResults from one execution result and the
 * test issue it belongs to.
 */
package com.soldara.raven.service.executionresult.assembler;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.service.ravenissueimport.importresultbeans.ExecutionImportResults;

@RavenComponent
public interface TestRunAssemblerService {

     ExecutionImportResults assembleTestRun(ExecutionResultBean executionResult, Issue testIssue);

}
