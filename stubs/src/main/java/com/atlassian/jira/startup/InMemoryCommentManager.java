// Stand-in for the Jira host: in-memory comments of issues.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Holds the comments of each issue of the issue manager, in the order they were made, each stored with the next
 * id. A user sees the comments of the issues they may browse; a comment restricted to a project role only when
 * the user has that role in the issue's project.
 */
public class InMemoryCommentManager implements CommentManager {

    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final PermissionManager permissionManager;
    private final ProjectRoleManager projectRoleManager;
    private final Map<Long, List<StoredComment>> commentsByIssue = new HashMap<>();
    private long nextId = 10000;

    public InMemoryCommentManager(IssueManager issueManager, ProjectManager projectManager, PermissionManager permissionManager,
            ProjectRoleManager projectRoleManager) {
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.projectRoleManager = projectRoleManager;
    }

    /** Comments the stored issue as the author (null role level: visible to all who may browse it). */
    public synchronized Comment create(Issue issue, ApplicationUser author, String body, ProjectRole roleLevel) {
        if (issue == null || issueManager.getIssueObject(issue.getId()) == null) {
            throw new IllegalArgumentException("Cannot comment an issue that is not stored: " + (issue == null ? null : issue.getKey()));
        }
        StoredComment comment = new StoredComment(nextId++, issue.getId(), author, body, roleLevel);
        commentsByIssue.computeIfAbsent(issue.getId(), i -> new ArrayList<>()).add(comment);
        return comment;
    }

    @Override
    public synchronized List<Comment> getCommentsForUser(Issue issue, ApplicationUser user) {
        if (issue == null || !permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
            return new ArrayList<>();
        }
        List<ProjectRole> roles = user == null ? List.of()
                : new ArrayList<>(projectRoleManager.getProjectRoles(user, projectManager.getProjectObj(issue.getProjectId())));
        return commentsByIssue.getOrDefault(issue.getId(), List.of()).stream()
                .filter(c -> c.roleLevel == null || roles.stream().anyMatch(r -> Objects.equals(r.getId(), c.roleLevel.getId())))
                .collect(Collectors.toList());
    }

    private class StoredComment implements Comment {

        private final Long id;
        private final Long issueId;
        private final ApplicationUser author;
        private final String body;
        private final ProjectRole roleLevel;
        private final Date created = new Date();

        StoredComment(Long id, Long issueId, ApplicationUser author, String body, ProjectRole roleLevel) {
            this.id = id;
            this.issueId = issueId;
            this.author = author;
            this.body = body;
            this.roleLevel = roleLevel;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public Issue getIssue() {
            return issueManager.getIssueObject(issueId);
        }

        @Override
        public String getBody() {
            return body;
        }

        @Override
        public Date getCreated() {
            return new Date(created.getTime());
        }

        @Override
        public ApplicationUser getAuthorApplicationUser() {
            return author;
        }

        @Override
        public String getAuthorFullName() {
            return author == null ? null : author.getDisplayName();
        }

        @Override
        public ProjectRole getRoleLevel() {
            return roleLevel;
        }
    }
}
