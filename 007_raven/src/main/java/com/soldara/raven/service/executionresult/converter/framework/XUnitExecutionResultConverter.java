package com.soldara.raven.service.executionresult.converter.framework;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.xunit.AssemblyBean;
import java.util.List;

/**
 * Converts xUnit.net assemblies to an execution result.
 */
@RavenComponent
public interface XUnitExecutionResultConverter {
    /**
     * Takes all xUnit.net assemblies of one report at once, so a single execution result covers
     * all of them.
     */
    ExecutionResultBean convert(String projectKey, List<AssemblyBean> assemblies);
}
