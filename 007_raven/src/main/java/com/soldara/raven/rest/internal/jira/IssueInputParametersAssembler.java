package com.soldara.raven.rest.internal.jira;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns the fields of an issue create or update request (the REST issue JSON shape) into issue
 * input parameters: project, issue type, summary, description, assignee, reporter, priority, fix
 * versions, labels and custom fields. Other fields are left out. A select field's option is given, as
 * the host takes it, by id ({"id": "10000"}) or by its text ({"value": "Generic"}, or the plain text),
 * which is looked up among the options of the field's configuration for the project and issue type.
 */
public class IssueInputParametersAssembler {

    private static final String CUSTOM_FIELD_PREFIX = "customfield_";

    private final IssueService issueService;
    private final ProjectManager projectManager;
    private final VersionManager versionManager;
    private final CustomFieldManager customFieldManager;
    private final OptionsManager optionsManager;

    public IssueInputParametersAssembler(IssueService issueService, ProjectManager projectManager, VersionManager versionManager,
            CustomFieldManager customFieldManager, OptionsManager optionsManager) {
        this.issueService = issueService;
        this.projectManager = projectManager;
        this.versionManager = versionManager;
        this.customFieldManager = customFieldManager;
        this.optionsManager = optionsManager;
    }

    /**
     * With no issue, project and issue type come only from the fields. A project that is left out
     * is not an error, but one that cannot be found is.
     */
    public Result makeCreateAssembler(com.atlassian.jira.rest.v2.issue.IssueUpdateBean updateBean) {
        return build(fieldsOf(updateBean), null);
    }

    /**
     * The issue's project and issue type are used when the request leaves them out; fix versions
     * and select options are looked up in them.
     */
    public Result makeUpdateAssembler(com.atlassian.jira.rest.v2.issue.IssueUpdateBean updateBean, Issue issue) {
        return build(fieldsOf(updateBean), issue);
    }

    /**
     * Always builds as a create, with no issue to fall back on.
     */
    public IssueInputParametersResult assemble(com.atlassian.jira.rest.v2.issue.IssueUpdateBean updateBean, UriInfo context) {
        return makeCreateAssembler(updateBean);
    }

    private static Map<String, Object> fieldsOf(com.atlassian.jira.rest.v2.issue.IssueUpdateBean updateBean) {
        // A missing bean or field map gives an empty map, so the result has no fields set and no
        // errors.
        return updateBean == null || updateBean.fields() == null ? Collections.emptyMap() : updateBean.fields();
    }

    private Result build(Map<String, Object> fields, Issue issue) {
        IssueInputParameters parameters = issueService.newIssueInputParameters();
        // Lets fields be set even when they are not on the project's create or edit screen.
        parameters.setSkipScreenCheck(true);
        ErrorCollection errors = new SimpleErrorCollection();

        // The project is resolved before the field loop because fix versions and select options
        // are looked up in it, and the map may list them before "project".
        Project project = issue == null ? null : issue.getProjectObject();
        if (fields.containsKey("project")) {
            String id = reference(fields.get("project"), "id");
            String key = reference(fields.get("project"), "key");
            // A numeric id wins over the key. Because reference falls back to other properties,
            // the plain value "ABC" or {"key": "ABC"} gives id "ABC", which is not numeric, so the
            // project is looked up by key "ABC". The value "10000" is looked up by id.
            project = StringUtils.isNumeric(id) ? projectManager.getProjectObj(Long.valueOf(id))
                    : key == null ? null : projectManager.getProjectObjByKey(key);
            if (project == null) {
                // The project id is left unset, and later version and option lookups use the
                // issue's project, or none.
                errors.addError("project", "Project not found: " + StringUtils.defaultString(key, id));
            } else {
                parameters.setProjectId(project.getId());
            }
        }
        // The issue type is read once, ahead of the loop, so custom fields that come before
        // "issuetype" in the map still see it.
        String issueTypeId = fields.containsKey("issuetype") ? reference(fields.get("issuetype"), "id")
                : issue == null ? null : issue.getIssueTypeId();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            Object value = field.getValue();
            if ("issuetype".equals(name)) {
                parameters.setIssueTypeId(reference(value, "id"));
            } else if ("summary".equals(name)) {
                // A JSON null is passed on as null, not as the text "null".
                parameters.setSummary(Objects.toString(value, null));
            } else if ("description".equals(name)) {
                parameters.setDescription(Objects.toString(value, null));
            } else if ("assignee".equals(name)) {
                // Users are given by name, as {"name": ...} or as plain text.
                parameters.setAssigneeId(reference(value, "name"));
            } else if ("reporter".equals(name)) {
                parameters.setReporterId(reference(value, "name"));
            } else if ("priority".equals(name)) {
                parameters.setPriorityId(reference(value, "id"));
            } else if ("labels".equals(name)) {
                // Each label may be plain text or an object. Null items are dropped.
                parameters.addCustomFieldValue("labels", values(value, "name"));
            } else if ("fixVersions".equals(name)) {
                setFixVersions(parameters, errors, project, value);
            } else if (name.startsWith(CUSTOM_FIELD_PREFIX)) {
                parameters.addCustomFieldValue(name, customFieldValues(name, value, project, issueTypeId, errors));
            }
        }
        return new Result(parameters, errors);
    }

    /**
     * Each version is given by numeric id or by name in the resolved project. An unknown name, or
     * no project to search, adds an error and leaves that version out; the others are still set.
     */
    private void setFixVersions(IssueInputParameters parameters, ErrorCollection errors, Project project, Object value) {
        List<Long> ids = new ArrayList<>();
        for (Object version : asCollection(value)) {
            // A map's id is read without reference's fallback, so {"name": "2.0"} is looked up by
            // name "2.0" and not taken as an id. The plain text "10001" is an id, and "2.0" is a
            // name.
            String id = version instanceof Map ? Objects.toString(((Map<?, ?>) version).get("id"), null) : reference(version, "id");
            if (StringUtils.isNumeric(id)) {
                ids.add(Long.valueOf(id));
                continue;
            }
            String name = reference(version, "name");
            Version found = project == null || name == null ? null : versionManager.getVersion(project.getId(), name);
            if (found == null) {
                errors.addError("fixVersions", "Version not found: " + name);
            } else {
                ids.add(found.getId());
            }
        }
        // Always called, with an empty array when nothing resolved, including a null value.
        parameters.setFixVersionIds(ids.toArray(new Long[0]));
    }

    /**
     * The values of a custom field; for a select field the ids of the options named, each looked up by its
     * text in the field's configuration for the project and issue type (an unknown text is an error).
     */
    private String[] customFieldValues(String fieldId, Object value, Project project, String issueTypeId, ErrorCollection errors) {
        // For an unknown field or a field that is not a select field, the values pass through as
        // text, with object items giving their "value" property.
        CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
        if (customField == null || !(customField.getCustomFieldType() instanceof SelectCFType)) {
            return values(value, "value");
        }
        FieldConfig config = customField.getRelevantConfig(new IssueContextImpl(project == null ? null : project.getId(), issueTypeId));
        // When the field has no configuration for this project and issue type, options stays null
        // and every text given is reported as invalid.
        Options options = config == null ? null : optionsManager.getOptions(config);
        List<String> ids = new ArrayList<>();
        for (Object item : asCollection(value)) {
            // An explicit id is passed on without checking it against the options; only texts are
            // looked up.
            Object id = item instanceof Map ? ((Map<?, ?>) item).get("id") : null;
            if (id != null) {
                ids.add(String.valueOf(id));
                continue;
            }
            String text = reference(item, "value");
            // Null items are skipped without an error.
            if (text == null) {
                continue;
            }
            // The text is matched against option values first, and a numeric text is then tried as
            // an option id. "Generic" matches by value; "10000" matches by id unless some option's
            // value is "10000".
            Option option = options == null ? null : options.stream()
                    .filter(candidate -> text.equals(candidate.getValue()))
                    .findFirst()
                    .orElseGet(() -> StringUtils.isNumeric(text) ? options.getOptionById(Long.valueOf(text)) : null);
            if (option == null) {
                errors.addError(fieldId, "Option value '" + text + "' is not valid");
            } else {
                ids.add(String.valueOf(option.getOptionId()));
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * A plain value, or the given property of an object value such as {"key": "ABC"}.
     */
    private static String reference(Object value, String property) {
        if (value instanceof Map) {
            Object inner = ((Map<?, ?>) value).get(property);
            // A map without the property falls back to value, key, name and then id, in that
            // order: reference({"name": "Bug"}, "id") gives "Bug".
            if (inner == null) {
                Map<?, ?> map = (Map<?, ?>) value;
                inner = map.containsKey("value") ? map.get("value") : map.containsKey("key") ? map.get("key")
                        : map.containsKey("name") ? map.get("name") : map.get("id");
            }
            return inner == null ? null : String.valueOf(inner);
        }
        return value == null ? null : String.valueOf(value);
    }

    private static String[] values(Object value, String property) {
        // Items that give null are dropped, so the array may be shorter than the input.
        return asCollection(value).stream()
                .map(item -> reference(item, property))
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
                .toArray(new String[0]);
    }

    /**
     * Null gives an empty list and a single value gives a one-item list, so a field may be sent as
     * a JSON array or as one item.
     */
    private static Collection<?> asCollection(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        return value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
    }

    /**
     * The parameters assembled and the errors found, as {@link #getErrors()}.
     */
    public static class Result extends IssueInputParametersResult {

        public Result(IssueInputParameters parameters, ErrorCollection errors) {
            super(parameters, errors);
        }

        public ErrorCollection getErrors() {
            return getErrorCollection();
        }
    }
}
