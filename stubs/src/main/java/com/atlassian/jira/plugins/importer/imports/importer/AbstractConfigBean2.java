// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.imports.importer).
package com.atlassian.jira.plugins.importer.imports.importer;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugins.importer.external.beans.ExternalCustomField;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.plugins.importer.imports.config.ValueMappingHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractConfigBean2 extends AbstractConfigBean
{
    protected final Map<String, String> projectKeyMapping = new HashMap<>();
    protected final Map<String, String> fieldMapping = new HashMap<>();
    protected final Map<String, String> linkMapping = new HashMap<>();
    private ValueMappingHelper valueMappingHelper;

    public abstract List<String> getExternalProjectNames();

    public abstract List<String> getLinkNamesFromDb();

    public abstract ValueMappingHelper initializeValueMappingHelper();

    public abstract List<ExternalCustomField> getCustomFields();

    public ValueMappingHelper getValueMappingHelper()
    {
        if (valueMappingHelper == null)
        {
            valueMappingHelper = initializeValueMappingHelper();
        }
        return valueMappingHelper;
    }

    public String getProjectKey(String externalProjectName)
    {
        return projectKeyMapping.get(externalProjectName);
    }

    public String getProjectName(String externalProjectName)
    {
        String key = getProjectKey(externalProjectName);
        Project project = key == null ? null : getProjectManager().getProjectByCurrentKey(key);
        return project == null ? null : project.getName();
    }

    public Map<String, Map<String, String>> getAvailableFieldMappings(ExternalCustomField customField, Set<ExternalProject> projects)
    {
        Map<String, String> existingFields = new LinkedHashMap<>();
        for (CustomField field : ComponentAccessor.getCustomFieldManager().getCustomFieldObjects())
        {
            if (field.getCustomFieldType() != null && field.getCustomFieldType().getKey().equals(customField.getTypeKey()))
            {
                existingFields.put(field.getId(), field.getName());
            }
        }
        Map<String, Map<String, String>> mappings = new LinkedHashMap<>();
        mappings.put("existingCustomFields", existingFields);
        return mappings;
    }

    /**
     * Reads, for each link name of the source, the link type chosen for it on the form.
     */
    public void populateLinkMappings(Map<String, ?> params)
    {
        for (String linkName : getLinkNamesFromDb())
        {
            Object value = params.get(linkName);
            String linkType = value instanceof String[] ? (((String[]) value).length > 0 ? ((String[]) value)[0] : null)
                    : value == null ? null : value.toString();
            if (linkType == null || linkType.isEmpty())
            {
                linkMapping.remove(linkName);
            }
            else
            {
                linkMapping.put(linkName, linkType);
            }
        }
    }

    public ProjectManager getProjectManager()
    {
        return ComponentAccessor.getProjectManager();
    }
}
