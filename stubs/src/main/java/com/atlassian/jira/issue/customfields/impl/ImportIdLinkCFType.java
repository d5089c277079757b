// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl).
package com.atlassian.jira.issue.customfields.impl;

/**
 * The field that holds the id an issue had in the system it was imported from.
 */
public abstract class ImportIdLinkCFType extends AbstractCustomFieldType<Double, Double> {
}
