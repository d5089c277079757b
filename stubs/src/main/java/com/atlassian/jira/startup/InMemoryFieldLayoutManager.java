// Stand-in for the Jira host: the default field layout of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.EditableDefaultFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Every project and issue type uses the host's default field layout (the stand-in host has no field
 * configuration schemes). It lays out the host's fields, its custom fields, read live, each shown, none hidden
 * and none required, rendered as plain text; the visible items of a project and issue types are the custom fields
 * whose contexts hold them.
 */
public class InMemoryFieldLayoutManager implements FieldLayoutManager {

    public static final Long DEFAULT_LAYOUT_ID = 10000L;
    private static final String TEXT_RENDERER = "jira-text-renderer";

    private final CustomFieldManager customFieldManager;
    private final EditableDefaultFieldLayout defaultLayout = new DefaultLayout();

    public InMemoryFieldLayoutManager(CustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager;
    }

    @Override
    public FieldLayout getFieldLayout(Issue issue) {
        return defaultLayout;
    }

    @Override
    public FieldLayout getFieldLayout(Project project, String issueTypeId) {
        return defaultLayout;
    }

    @Override
    public EditableDefaultFieldLayout getEditableDefaultFieldLayout() {
        return defaultLayout;
    }

    private class DefaultLayout implements EditableDefaultFieldLayout {

        @Override
        public Long getId() {
            return DEFAULT_LAYOUT_ID;
        }

        @Override
        public FieldLayoutItem getFieldLayoutItem(String fieldId) {
            OrderableField<?> field = customFieldManager.getCustomFieldObject(fieldId);
            return field == null ? null : item(field);
        }

        @Override
        public List<FieldLayoutItem> getFieldLayoutItems() {
            // Only custom fields are laid out here; Jira's field layouts also hold the system
            // fields, such as summary.
            return customFieldManager.getCustomFieldObjects().stream().map(this::item).collect(Collectors.toList());
        }

        @Override
        public List<FieldLayoutItem> getRequiredFieldLayoutItems(Project project, List<String> issueTypes) {
            // Nothing is required here, while Jira's default layout always marks the summary
            // required.
            return new ArrayList<>();
        }

        @Override
        public List<FieldLayoutItem> getVisibleLayoutItems(Project project, List<String> issueTypes) {
            return customFieldManager.getCustomFieldObjects(project.getId(), issueTypes).stream().map(this::item)
                    .collect(Collectors.toList());
        }

        private FieldLayoutItem item(OrderableField<?> field) {
            return new FieldLayoutItem() {
                @Override
                public OrderableField getOrderableField() {
                    return field;
                }

                @Override
                public String getRendererType() {
                    return TEXT_RENDERER;
                }
            };
        }
    }
}
