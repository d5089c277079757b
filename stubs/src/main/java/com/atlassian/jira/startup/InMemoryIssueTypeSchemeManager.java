// Stand-in for the Jira host: in-memory issue type schemes.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Issue type schemes are the configuration schemes of the issue type field, kept by the field configuration
 * scheme manager; this keeps the issue types (options) of each. A project uses the scheme it is associated with,
 * else the default scheme, which is made when first asked for and holds every issue type.
 */
public class InMemoryIssueTypeSchemeManager implements IssueTypeSchemeManager {

    private final FieldConfigSchemeManager fieldConfigSchemeManager;
    private final IssueTypeManager issueTypeManager;
    private final ConfigurableField<IssueType> issueTypeField = new IssueTypeField();
    private final Map<Long, List<String>> options = new ConcurrentHashMap<>();
    private FieldConfigScheme defaultScheme;

    public InMemoryIssueTypeSchemeManager(FieldConfigSchemeManager fieldConfigSchemeManager, IssueTypeManager issueTypeManager) {
        this.fieldConfigSchemeManager = fieldConfigSchemeManager;
        this.issueTypeManager = issueTypeManager;
    }

    private synchronized FieldConfigScheme getDefaultScheme() {
        if (defaultScheme == null) {
            FieldConfigScheme scheme = new FieldConfigScheme.Builder().setName("Default Issue Type Scheme")
                    .setDescription("Default issue type scheme is the list of global issue types.").toFieldConfigScheme();
            defaultScheme = fieldConfigSchemeManager.createFieldConfigScheme(scheme,
                    Collections.<JiraContextNode>singletonList(GlobalIssueContext.getInstance()), null, issueTypeField);
        }
        return defaultScheme;
    }

    @Override
    public FieldConfigScheme getConfigScheme(Project project) {
        getDefaultScheme();
        return fieldConfigSchemeManager.getConfigSchemesForField(issueTypeField).stream()
                .filter(scheme -> scheme.getAssociatedProjectIds().contains(project.getId()))
                .findFirst()
                .orElseGet(this::getDefaultScheme);
    }

    @Override
    public Collection<IssueType> getIssueTypesForProject(Project project) {
        FieldConfigScheme scheme = getConfigScheme(project);
        List<String> optionIds = options.get(scheme.getId());
        if (optionIds == null) {
            return new ArrayList<>(issueTypeManager.getIssueTypes());
        }
        return optionIds.stream().map(issueTypeManager::getIssueType).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public FieldConfigScheme create(String name, String description, List<String> optionIds) {
        FieldConfigScheme scheme = new FieldConfigScheme.Builder().setName(name).setDescription(description).toFieldConfigScheme();
        FieldConfigScheme created = fieldConfigSchemeManager.createFieldConfigScheme(scheme,
                Collections.<JiraContextNode>emptyList(), null, issueTypeField);
        options.put(created.getId(), optionIds == null ? new ArrayList<>() : new ArrayList<>(optionIds));
        return created;
    }

    @Override
    public FieldConfigScheme update(FieldConfigScheme scheme, Collection<String> optionIds) {
        // Only the option list is stored here; unlike Jira's update, this does not write the
        // scheme's changed name or description back.
        options.put(scheme.getId(), optionIds == null ? new ArrayList<>() : new ArrayList<>(optionIds));
        return fieldConfigSchemeManager.getFieldConfigScheme(scheme.getId());
    }

    /** The issue type field, whose configuration schemes are the issue type schemes. */
    private class IssueTypeField implements ConfigurableField<IssueType> {

        @Override
        public String getId() {
            return "issuetype";
        }

        @Override
        public String getNameKey() {
            return "issue.field.issuetype";
        }

        @Override
        public String getName() {
            return "Issue Type";
        }

        @Override
        public List<Project> getAssociatedProjectObjects() {
            return fieldConfigSchemeManager.getConfigSchemesForField(this).stream()
                    .flatMap(scheme -> scheme.getAssociatedProjectObjects().stream())
                    .distinct()
                    .collect(Collectors.toList());
        }
    }
}
