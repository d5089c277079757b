// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen.issuetype).
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import org.ofbiz.core.entity.GenericValue;

/**
 * An issue type screen scheme held in memory until stored through its manager.
 */
public class IssueTypeScreenSchemeImpl implements IssueTypeScreenScheme {

    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    private final List<IssueTypeScreenSchemeEntity> entities = new ArrayList<>();
    private Long id;
    private String name;

    public IssueTypeScreenSchemeImpl(IssueTypeScreenSchemeManager issueTypeScreenSchemeManager) {
        this(issueTypeScreenSchemeManager, null);
    }

    public IssueTypeScreenSchemeImpl(IssueTypeScreenSchemeManager issueTypeScreenSchemeManager, GenericValue genericValue) {
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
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

    public Collection<IssueTypeScreenSchemeEntity> getEntities() {
        return entities;
    }

    public IssueTypeScreenSchemeEntity getEntity(String issueTypeId) {
        for (IssueTypeScreenSchemeEntity entity : entities) {
            if (Objects.equals(entity.getIssueTypeId(), issueTypeId)) {
                return entity;
            }
        }
        return null;
    }

    public void addEntity(IssueTypeScreenSchemeEntity entity) {
        entity.setIssueTypeScreenScheme(this);
        entity.store();
        entities.add(entity);
    }

    public FieldScreenScheme getEffectiveFieldScreenScheme(IssueType issueType) {
        IssueTypeScreenSchemeEntity entity = getEntity(issueType == null ? null : issueType.getId());
        if (entity == null) {
            entity = getEntity(null);
        }
        return entity == null ? null : entity.getFieldScreenScheme();
    }

    /**
     * Always creates, even for a scheme already stored; Jira's class updates one that came from a
     * stored value.
     */
    public void store() {
        issueTypeScreenSchemeManager.createIssueTypeScreenScheme(this);
    }

    public void remove() {
        issueTypeScreenSchemeManager.removeIssueTypeScreenScheme(this);
    }
}
