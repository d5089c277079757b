// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen).
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.operation.IssueOperation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import org.ofbiz.core.entity.GenericValue;

/**
 * A screen scheme held in memory until stored through the scheme manager.
 */
public class FieldScreenSchemeImpl implements FieldScreenScheme {

    private final FieldScreenSchemeManager fieldScreenSchemeManager;
    private final List<FieldScreenSchemeItem> items = new ArrayList<>();
    private Long id;
    private String name;
    private String description;

    /**
     * The GenericValue is ignored, leaving id, name, description and items empty; Jira's class
     * reads them from it.
     */
    public FieldScreenSchemeImpl(FieldScreenSchemeManager fieldScreenSchemeManager, GenericValue genericValue) {
        this.fieldScreenSchemeManager = fieldScreenSchemeManager;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Collection<FieldScreenSchemeItem> getFieldScreenSchemeItems() {
        return items;
    }

    public FieldScreenSchemeItem getFieldScreenSchemeItem(IssueOperation issueOperation) {
        for (FieldScreenSchemeItem item : items) {
            if (Objects.equals(item.getIssueOperation(), issueOperation)) {
                return item;
            }
        }
        return null;
    }

    public void addFieldScreenSchemeItem(FieldScreenSchemeItem fieldScreenSchemeItem) {
        fieldScreenSchemeItem.setFieldScreenScheme(this);
        fieldScreenSchemeItem.store();
        items.add(fieldScreenSchemeItem);
    }

    public FieldScreen getFieldScreen(IssueOperation issueOperation) {
        FieldScreenSchemeItem item = getFieldScreenSchemeItem(issueOperation);
        if (item == null) {
            item = getFieldScreenSchemeItem(null);
        }
        return item == null ? null : item.getFieldScreen();
    }

    public void remove() {
        fieldScreenSchemeManager.removeFieldScreenScheme(this);
    }

    public void store() {
        if (id == null) {
            fieldScreenSchemeManager.createFieldScreenScheme(this);
        } else {
            fieldScreenSchemeManager.updateFieldScreenScheme(this);
        }
    }
}
