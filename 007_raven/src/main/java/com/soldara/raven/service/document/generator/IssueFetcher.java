package com.soldara.raven.service.document.generator;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.rest.internal.document.generator.beans.ProcessDetailBean;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the issues of an export and maps their fields for a template.
 */
@RavenComponent
public interface IssueFetcher {
    /**
     * Reads the issues that the JQL finds for the user and maps each one to the given fields, one
     * map per issue.
     */
    List<Map<String, Object>> getMappedIssuesByQuery(String jql, ApplicationUser user, Set<MappingField> fields, boolean shouldPreCallPostCall, String processID, boolean onePage, Map<String, Object> scopeParameters);

    /**
     * The number of issues the export described by the bean would hold for the user.
     */
    long countExportableIssues(ProcessDetailBean bean, ApplicationUser user);

    /**
     * Like getMappedIssuesByQuery, but without a JQL argument.
     */
    List<Map<String, Object>> getMappedIssuesFromSource(ApplicationUser user, Set<MappingField> fields, boolean shouldPreCallPostCall, String processID, boolean onePage, Map<String, Object> scopeParameters);
}
