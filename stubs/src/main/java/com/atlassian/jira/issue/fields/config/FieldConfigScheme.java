// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.config).
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Ties field configurations to projects and issue types.
 */
public interface FieldConfigScheme {

    Long getId();

    String getName();

    String getDescription();

    ConfigurableField getField();

    FieldConfig getOneAndOnlyConfig();

    boolean isAllProjects();

    boolean isAllIssueTypes();

    List<Long> getAssociatedProjectIds();

    List<Project> getAssociatedProjectObjects();

    Collection<IssueType> getAssociatedIssueTypes();

    /**
     * Builds a scheme from a name and description, or from another scheme.
     */
    class Builder {

        private Long id;
        private String name;
        private String description;
        private ConfigurableField field;

        public Builder() {
        }

        public Builder(FieldConfigScheme scheme) {
            if (scheme != null) {
                this.id = scheme.getId();
                this.name = scheme.getName();
                this.description = scheme.getDescription();
                this.field = scheme.getField();
            }
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Built schemes here hold no configs or contexts: getOneAndOnlyConfig is null, both flags
         * false, lists empty. The host builder also carries over a copied scheme's configs.
         */
        public FieldConfigScheme toFieldConfigScheme() {
            final Long schemeId = id;
            final String schemeName = name;
            final String schemeDescription = description;
            final ConfigurableField schemeField = field;
            return new FieldConfigScheme() {
                public Long getId() {
                    return schemeId;
                }

                public String getName() {
                    return schemeName;
                }

                public String getDescription() {
                    return schemeDescription;
                }

                public ConfigurableField getField() {
                    return schemeField;
                }

                public FieldConfig getOneAndOnlyConfig() {
                    return null;
                }

                public boolean isAllProjects() {
                    return false;
                }

                public boolean isAllIssueTypes() {
                    return false;
                }

                public List<Long> getAssociatedProjectIds() {
                    return java.util.Collections.emptyList();
                }

                public List<Project> getAssociatedProjectObjects() {
                    return java.util.Collections.emptyList();
                }

                public Collection<IssueType> getAssociatedIssueTypes() {
                    return java.util.Collections.emptyList();
                }
            };
        }
    }
}
