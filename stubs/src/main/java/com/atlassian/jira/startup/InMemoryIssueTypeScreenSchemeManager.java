// Stand-in for the Jira host: in-memory issue type screen schemes.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeImpl;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the stored issue type screen schemes by id and which project uses which; a project with none uses the
 * default scheme, which is made (empty) when first asked for. A scheme keeps its own entities, so storing an
 * entity keeps the object as it is.
 */
public class InMemoryIssueTypeScreenSchemeManager implements IssueTypeScreenSchemeManager {

    private final Map<Long, IssueTypeScreenScheme> schemes = new ConcurrentSkipListMap<>();
    private final Map<Long, IssueTypeScreenScheme> projectSchemes = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private IssueTypeScreenScheme defaultScheme;

    @Override
    public Collection<IssueTypeScreenScheme> getIssueTypeScreenSchemes() {
        getDefaultScheme();
        return new ArrayList<>(schemes.values());
    }

    @Override
    public IssueTypeScreenScheme getIssueTypeScreenScheme(Project project) {
        IssueTypeScreenScheme scheme = projectSchemes.get(project.getId());
        return scheme == null ? getDefaultScheme() : scheme;
    }

    @Override
    public synchronized IssueTypeScreenScheme getDefaultScheme() {
        if (defaultScheme == null) {
            defaultScheme = new IssueTypeScreenSchemeImpl(this);
            defaultScheme.setName("Default Issue Type Screen Scheme");
            defaultScheme.store();
        }
        return defaultScheme;
    }

    @Override
    public FieldScreenScheme getFieldScreenScheme(Issue issue) {
        return getIssueTypeScreenScheme(issue.getProjectObject()).getEffectiveFieldScreenScheme(issue.getIssueType());
    }

    @Override
    public void createIssueTypeScreenScheme(IssueTypeScreenScheme issueTypeScreenScheme) {
        if (issueTypeScreenScheme.getId() == null) {
            ((IssueTypeScreenSchemeImpl) issueTypeScreenScheme).setId(nextId.getAndIncrement());
        }
        schemes.put(issueTypeScreenScheme.getId(), issueTypeScreenScheme);
    }

    @Override
    public void removeIssueTypeScreenScheme(IssueTypeScreenScheme issueTypeScreenScheme) {
        if (issueTypeScreenScheme != defaultScheme && issueTypeScreenScheme.getId() != null) {
            schemes.remove(issueTypeScreenScheme.getId());
            projectSchemes.values().removeIf(scheme -> scheme == issueTypeScreenScheme);
        }
    }

    /**
     * Empty in this stub, unlike Jira, which stores the entity itself; here only the scheme object
     * holds its entities.
     */
    @Override
    public void createIssueTypeScreenSchemeEntity(IssueTypeScreenSchemeEntity entity) {
    }

    @Override
    public void addSchemeAssociation(Project project, IssueTypeScreenScheme issueTypeScreenScheme) {
        projectSchemes.put(project.getId(), issueTypeScreenScheme);
    }

    @Override
    public void removeSchemeAssociation(Project project, IssueTypeScreenScheme issueTypeScreenScheme) {
        projectSchemes.remove(project.getId(), issueTypeScreenScheme);
    }
}
