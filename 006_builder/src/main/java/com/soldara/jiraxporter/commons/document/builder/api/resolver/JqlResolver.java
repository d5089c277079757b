package com.soldara.jiraxporter.commons.document.builder.api.resolver;

import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;

import java.util.Map;
import java.util.Optional;

/**
 * Runs the JQL queries that templates contain.
 */
public interface JqlResolver {

    /**
     * The mapped fields of each issue the query finds, keyed by issue key, in search order.
     */
    Map<String, Map<String, Object>> getIssuesMapping(String jqlQuery, ProcessParameters processParameters);

    /**
     * The number of issues the query finds; 0 when it is not valid.
     */
    long count(String jqlQuery);

    /**
     * The JQL of the saved filter with the given name or id.
     */
    Optional<String> getJqlStatement(String filterName);
}
