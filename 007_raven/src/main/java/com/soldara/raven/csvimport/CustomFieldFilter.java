/*
 * Guava predicate that decides whether an existing Jira custom field can receive the values of one
 * external CSV field. A field passes when it is non-null, matches the external name (checked only
 * when matchAllProjects is set), is among the custom fields available to the stored Test issue
 * type, has the same type key or is a text area receiving a text field, and is either global or
 * associated with every given project. Checks short-circuit left to right, so the issue-type
 * lookup runs only after the earlier checks succeed.
 */
package com.soldara.raven.csvimport;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugins.importer.external.beans.ExternalCustomField;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.project.Project;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class CustomFieldFilter implements Predicate<CustomField> {
    private final ExternalCustomField externalField;
    private final Set<ExternalProject> projects;
    private final boolean matchAllProjects;
    private final CustomFieldManager customFieldManager;
    private final RavenIssueTypeService issueTypeService;

    /**
     * Package-private form that copies the projects into a fresh set and always turns the name
     * check on.
     */
    CustomFieldFilter(ExternalCustomField externalField, Collection<ExternalProject> projects, CustomFieldManager customFieldManager, RavenIssueTypeService issueTypeService) {
        this.externalField = externalField;
        this.projects = Sets.newHashSet(projects);
        this.matchAllProjects = true;
        this.customFieldManager = customFieldManager;
        this.issueTypeService = issueTypeService;
    }

    /**
     * Keeps the given set itself, so later changes to that set affect this filter.
     */
    public CustomFieldFilter(ExternalCustomField externalField, Set<ExternalProject> projects, boolean matchAllProjects, CustomFieldManager customFieldManager, RavenIssueTypeService issueTypeService) {
        this.externalField = externalField;
        this.projects = projects;
        this.matchAllProjects = matchAllProjects;
        this.customFieldManager = customFieldManager;
        this.issueTypeService = issueTypeService;
    }

    public boolean matches(@Nullable CustomField field) {
        return field != null && (!this.matchAllProjects || this.matchesName(field)) && this.matchesIssueType(field) && (this.matchesType(field) || this.matchesCustomFieldType(field)) && this.matchesProjects(field);
    }

    private boolean matchesName(CustomField field) {
        // The external name may equal either the field's display name or its id, so a column named
        // by a custom field id also matches.
        return field.getName().equals(this.externalField.getName()) || field.getId().equals(this.externalField.getName());
    }

    private boolean matchesProjects(CustomField field) {
        return field.isAllProjects() || this.hasAllProjects(field);
    }

    private boolean matchesCustomFieldType(CustomField field) {
        // Lets an external single-line text field map onto a multi-line text area field; no other
        // cross-type pairing is accepted.
        return this.externalField.getTypeKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:textfield") && field.getCustomFieldType().getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:textarea");
    }

    private boolean matchesType(CustomField field) {
        return field.getCustomFieldType().getKey().equals(this.externalField.getTypeKey());
    }

    private boolean hasAllProjects(CustomField field) {
        final Set<Long> fieldProjectIds = ImmutableSet.copyOf(field.getAssociatedProjectObjects().stream().map(Project::getId)
                .collect(Collectors.toList()));
        // Every external project needs a Jira id that the field is associated with; a project
        // without an id fails the match, and an empty project set passes.
        return this.projects.stream().allMatch(p -> p.getJiraId() != null && fieldProjectIds.contains(p.getJiraId()));
    }

    private boolean matchesIssueType(final CustomField field) {
        // Queries the manager on every call with a null project and the stored Test issue type id,
        // then compares ids against the candidate field.
        final List<CustomField> fieldObjects = customFieldManager.getCustomFieldObjects(
                null,
                Collections.singletonList(issueTypeService.getStoredIssueTypeId(RavenIssueType.TEST))
        );
        return fieldObjects.stream()
                .filter(Objects::nonNull)
                .anyMatch(it -> it.getId().equals(field.getId()));
    }

    @Override
    public boolean apply(@Nullable CustomField input) {
        return this.matches(input);
    }
}
