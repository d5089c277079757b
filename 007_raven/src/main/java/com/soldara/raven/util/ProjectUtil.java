package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserHistoryManager;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProjectUtil provides convenient methods to retrieve a project using different
 * kinds of identifications.
 *
 */
public class ProjectUtil {

    /**
     * Returns the earliest open version for a given Project.
     * 
     * @param project the Project 
     * @return Version or null
     */
    @Nullable
    public static Version getEarliestVersion(@Nonnull Project project) {
        // Versions that are released or archived are skipped; the lowest sequence wins, and null
        // is returned when no open version remains.
        return project.getVersions().stream()
                .filter(v -> !v.isReleased() && !v.isArchived())
                .min(Comparator.comparing(Version::getSequence))
                .orElse(null);
    }
    
    /**
     * Returns the earliest open fix version for a given issue.
     * 
     * @param issue the issue
     * @return Version or null
     */
    @Nullable
    public static Version getEarliestFixVersion(@Nonnull Issue issue) {
        final Iterable<Version> filteredFixVersions = Iterables.filter(issue.getFixVersions(), new Predicate<Version>() {
            @Override
            public boolean apply(@Nullable Version input) {
                // A null element in the fix versions would throw here, since the annotation does
                // not guard the call.
                return !input.isReleased() && !input.isArchived();
            }
        });

        // The empty case is checked first because Ordering.min throws on an empty iterable instead
        // of returning null.
        if (Iterables.isEmpty(filteredFixVersions)) {
            return null;
        } else {
            return new Ordering<Version>() {
                @Override
                public int compare(@Nullable Version left, @Nullable Version right) {
                    // Ordering by sequence matches getEarliestVersion, so both methods agree on
                    // which version counts as earliest.
                    return left.getSequence().compareTo(right.getSequence());
                }
            }.min(filteredFixVersions);
        }
    }

    /**
     * Private constructor to make it impossible to instantiate this class
     * from the outside world.
     */
    private ProjectUtil() {
        super();
        // Throwing makes even reflective instantiation fail, not just calls from outside the
        // class.
        throw new Error();
    }
    
    /**
     * Returns a list containing all unreleased versions for a given Project.
     *
     * @param currentProject the Project
     * @return a List of versions to the Project.
     */
    public static List<Version> getUnreleasedVersions(@Nonnull Project currentProject) {
        // The same open-version filter as getEarliestVersion is used here, so archived versions
        // are left out as well as released ones. The result is a new, mutable list.
        return Lists.newArrayList(Iterables.filter(currentProject.getVersions(), new Predicate<Version>() {
            @Override
            public boolean apply(@Nullable Version input) {
                return !input.isReleased() && !input.isArchived();
            }
        }));
    }

    /**
     * This resolves the logged-in user and delegates, so it inherits the null result when the user
     * has no project history.
     */
    public static Project getCurrentProjectForCurrentUser() {
        ApplicationUser user = UserUtil.getLoggedInUser();
        return getCurrentProjectForCurrentUser(user);
    }

    /**
     * Returns the current project for the given user.
     *
     * @return the current Project.
     */
    @Nullable
    public static Project getCurrentProjectForCurrentUser(ApplicationUser user) {
        UserHistoryManager manager = ComponentAccessor.getComponentOfType(UserHistoryManager.class);
        ProjectManager projectManager = ComponentAccessor.getComponentOfType(ProjectManager.class);
        List<UserHistoryItem> history = manager.getHistory(UserHistoryItem.PROJECT, user);
        if ((history != null) && (!history.isEmpty())) {
            // Only the first history item is read, which is taken as the most recent project.
            UserHistoryItem item = history.get(0);
            try {
                // NumberFormatException is a subclass of IllegalArgumentException, so a
                // non-numeric entity id is logged and null is returned instead of throwing.
                return projectManager.getProjectObj(Long.parseLong(item.getEntityId()));
            } catch (IllegalArgumentException e) {
                LOG.error("Project ID is not a Long!", e);
            }
        }
        return null;
    }

    /**
     * Copies all versions from the parentProjects to the currentProject
     *
     * @param currentProject the project on which the versions will be copied to.
     * @param parentProjects a list of projects that contain the versions to be copied.
     */
    public static void copyProjectsVersions(final @Nonnull Project currentProject, final @Nonnull List<Project> parentProjects) {
        final VersionManager versionManager = ComponentAccessor.getVersionManager();

        // Versions are matched by name only, so a parent version with the same name as an existing
        // one is never copied.
        final Set<String> currentProjectVersions = currentProject.getVersions().stream().map(version -> version.getName()).collect(Collectors.toCollection(HashSet::new));
        // Versions are gathered in a set. When two parent projects share a version name, both
        // still reach the loop, but the name set is updated after each successful copy, so the
        // second copy is skipped.
        final Set<Version> parentsProjectsVersions = new HashSet<>();

        for (Project project : parentProjects) {
            parentsProjectsVersions.addAll(project.getVersions());
        }

        for (Version parentsProjectsVersion : parentsProjectsVersions) {
            if (!currentProjectVersions.contains(parentsProjectsVersion.getName())) {
                try {
                    boolean released = false;
                    // We check if the release date exists and if it happened before right now
                    if (parentsProjectsVersion.getReleaseDate() != null && parentsProjectsVersion.getReleaseDate().before(new Date())) {
                        // The released flag comes from the release date being in the past, not
                        // from the parent version's own released state.
                        released = true;
                    }

                    // The null argument places the new version with no explicit ordering position.
                    // A failure for one version is logged and the rest are still copied.
                    versionManager.createVersion(parentsProjectsVersion.getName(), parentsProjectsVersion.getStartDate(), parentsProjectsVersion.getReleaseDate(), parentsProjectsVersion.getDescription(), currentProject.getId(), null, released);
                    currentProjectVersions.add(parentsProjectsVersion.getName());
                } catch (CreateException e) {
                    LOG.error("Error copying the version {} to : ", parentsProjectsVersion.getName(), currentProject.getName(), e);
                }
            }
        }
    }

    /**
     * True only when the screen for this project, type and operation requires some field other
     * than summary, assignee and reporter.
     */
    public static boolean hasRequiredFields(@Nonnull Long projectId, @Nonnull IssueType issueType, @Nonnull IssueOperation issueOperation) {
        ImmutableList<String> defaultRequiredFields = ImmutableList.of(
            IssueFieldConstants.SUMMARY, IssueFieldConstants.ASSIGNEE, IssueFieldConstants.REPORTER);

        // A throwaway issue is built only to carry the project and issue type that the screen
        // renderer needs to resolve the configured screen.
        MutableIssue issue = ComponentAccessor.getIssueFactory().getIssue();
        issue.setProjectId(projectId);
        issue.setIssueType(issueType);

        FieldScreenRenderer fieldScreenRenderer = ComponentAccessor.getFieldScreenRendererFactory().getFieldScreenRenderer(issue, issueOperation);    
            return fieldScreenRenderer.getRequiredFieldScreenRenderItems().stream()
                .anyMatch(i -> !defaultRequiredFields.contains(i.getFieldScreenLayoutItem().getOrderableField().getId()));
    }


    
    /**
     * Returns the issue count for a Project
     * 
     * @param projectKey the key of the Project
     * @return total issue count for the given Project, or 0
     */    
    public static long getIssueCountForProject(String projectKey) {
        ProjectManager projectManager = ComponentAccessor.getComponentOfType(ProjectManager.class);

        IssueManager issueManager = ComponentAccessor.getComponentOfType(IssueManager.class);

        // An unknown key gives 0 instead of throwing.
        return Optional.ofNullable(projectManager.getProjectObjByKey(projectKey))
                       .map(Project::getId)
                       .map(issueManager::getIssueCountForProject)
                       .orElse(0L);
    }


    public static Optional<Project> findProject(final String s) {
        Project project = null;

        // Null or empty input skips every lookup and yields an empty Optional.
        if (StringUtils.isNotEmpty(s)) {
            try {
                // A purely numeric string is treated only as an id. A project whose key or name is
                // all digits is therefore not found through the key or name path.
                final Long projectId = Long.valueOf(s);
                project = ComponentAccessor.getProjectManager().getProjectObj(projectId);
            } catch(final NumberFormatException exception) {
                // look for the project key/name
                project = ComponentAccessor.getProjectManager().getProjectByCurrentKey(s);
                if (project == null) {
                    // The name is used as a fallback only when no project has this as its current
                    // key.
                    project = ComponentAccessor.getProjectManager().getProjectObjByName(s);
                }
            }
        }

        return Optional.ofNullable(project);
    }

    @Nullable
    public static Project getProject(String key) {
        ProjectManager projectManager = ComponentAccessor.getProjectManager();
        // The key is tried first and the name second. Either lookup may give null, so the result
        // can be null.
        return Optional.ofNullable(projectManager.getProjectObjByKey(key)).orElseGet(() -> projectManager.getProjectObjByName(key));
    }

    private static final Logger LOG = LoggerFactory.getLogger(ProjectUtil.class);
}
