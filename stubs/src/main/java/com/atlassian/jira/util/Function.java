// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

/**
 * Maps an input to an output.
 */
public interface Function<I, O> extends java.util.function.Function<I, O> {
}
