/*
 * Contract for requirement JQL functions. One method turns a function operand and its parsed
 * arguments into query literals, and the other returns a requirement count for the same arguments.
 */
package com.soldara.raven.jqlfunc.service;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.jqlfunc.bean.FunctionArgumentsResult;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@RavenComponent
public interface RequirementsJQLService {

    List<QueryLiteral> buildQueryLiterals(@NotNull FunctionOperand operand, FunctionArgumentsResult args);

    Long countRequirements(@NotNull FunctionOperand operand, FunctionArgumentsResult args);
}
