/*
 * Checks issue-to-issue links from a project backup against the projects on this instance, and
 * works out how each link crosses the backup project's boundary. Subclasses call checkLink first.
 * It resolves both issue ids to keys through issueKeyResolver and compares their project keys with
 * the backup project's key. It then adds any linked project that is absent or has no issues to the
 * LinkValidationResult stored under the caller's validation key. getLinkDirection repeats the key
 * resolution and reports OUTWARD or INWARD only when the project on the far side already holds
 * issues.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.imports.project.LinkValidationResult;
import com.soldara.raven.imports.project.OverviewHandler;
import com.soldara.raven.imports.project.ImportEntityTypes.LinkDirection;
import com.soldara.raven.util.ProjectUtil;

import java.util.Optional;

import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;

import com.soldara.raven.imports.project.ao.AbstractEntityImport;

abstract class AbstractIssueLinkPreImport extends AbstractEntityImport {

    protected final IssueManager issueManager;

    private final ProjectManager projectManager;

    AbstractIssueLinkPreImport(final Class<? extends RawEntity<?>> clazz,
                               final ProjectManager projectManager,
                               final IssueManager issueManager) {
        super(clazz);
        this.projectManager = projectManager;
        this.issueManager = issueManager;
    }

    // Records the linked project when it is missing or empty and the link crosses the backup project's boundary
    void checkLink(final String validationKey,
                   final Long id,
                   final Long sourceIssueId,
                   final Long targetIssueId) {
        // Both ids must resolve to issue keys; if either is unknown to the resolver the link
        // cannot be placed in any project and is skipped without recording anything.
        final String sourceIssueKeyRaw = issueKeyResolver.getIssueKeyForId(sourceIssueId.toString());
        final String targetIssueKeyRaw = issueKeyResolver.getIssueKeyForId(targetIssueId.toString());
        if (sourceIssueKeyRaw == null || targetIssueKeyRaw == null) return;

        final IssueKey sourceIssueKey = IssueKey.from(sourceIssueKeyRaw);
        final IssueKey targetIssueKey = IssueKey.from(targetIssueKeyRaw);

        final String sourceProjectKey = sourceIssueKey.getProjectKey();
        final String targetProjectKey = targetIssueKey.getProjectKey();
        final String currentProjectKey = backupProject.getProject().getKey();
        // Example: source ABC-1, target XYZ-2, backup project DEF: neither side is the backup
        // project, so the link is ignored.
        if (isUnrelatedLink(sourceProjectKey, targetProjectKey, currentProjectKey)) return;

        final LinkValidationResult linkValidationResult = OverviewHandler.forProject(backupProject).get(validationKey, LinkValidationResult.class);
        // Both ends inside the backup project point at no other project, so there is nothing to
        // report.
        if (isSelfLink(sourceProjectKey, targetProjectKey, currentProjectKey)) return;

        // The two calls swap the arguments so each end is checked. For source ABC-1, target XYZ-2
        // and backup project ABC, the first call sees ABC as current and checks XYZ. The second
        // sees XYZ, which is not current, and does nothing.
        addMissingProject(currentProjectKey, linkValidationResult, sourceProjectKey, targetProjectKey);
        addMissingProject(currentProjectKey, linkValidationResult, targetProjectKey, sourceProjectKey);
    }

    Optional<LinkDirection> getLinkDirection(final Long sourceIssueId,
                                  final Long targetIssueId) {
        final String sourceIssueKeyRaw = issueKeyResolver.getIssueKeyForId(sourceIssueId.toString());
        final String targetIssueKeyRaw = issueKeyResolver.getIssueKeyForId(targetIssueId.toString());
        if (sourceIssueKeyRaw == null || targetIssueKeyRaw == null) return Optional.empty();

        final IssueKey sourceIssueKey = IssueKey.from(sourceIssueKeyRaw);
        final IssueKey targetIssueKey = IssueKey.from(targetIssueKeyRaw);

        final String sourceProjectKey = sourceIssueKey.getProjectKey();
        final String targetProjectKey = targetIssueKey.getProjectKey();
        final String currentProjectKey = backupProject.getProject().getKey();


        // Returns empty when either issue key is unknown; otherwise the direction depends only on
        // the three project keys and the far project's issue count.
        return resolveDirection(currentProjectKey, sourceProjectKey, targetProjectKey);
    }

    private boolean isSelfLink(final String sourceProjectKey,
                               final String targetProjectKey,
                               final String currentProjectKey) {
        return sourceProjectKey.equals(currentProjectKey) && targetProjectKey.equals(currentProjectKey);
    }

    private boolean isUnrelatedLink(final String sourceProjectKey,
                                    final String targetProjectKey,
                                    final String currentProjectKey) {
        return !sourceProjectKey.equals(currentProjectKey) && !targetProjectKey.equals(currentProjectKey);
    }

    private void addMissingProject(final String currentProjectKey,
                                   final LinkValidationResult linkValidationResult,
                                   final String projectKey,
                                   final String otherProjectKey) {
        // Only the end that lies in the backup project triggers a lookup, and what gets checked is
        // the project at the opposite end.
        if (projectKey.equals(currentProjectKey)) {
            final Project project = projectManager.getProjectObjByKey(otherProjectKey);
            // An absent project and an existing project with zero issues are recorded the same
            // way, by key, into the shared result, so repeated links add the same key again.
            if (project == null) {
                linkValidationResult.addKey(otherProjectKey);
            } else if (issueManager.getIssueCountForProject(project.getId()) == 0) {
                linkValidationResult.addKey(otherProjectKey);
            }
        }
    }

    // OUTWARD: the backup project links to a populated project; INWARD: a populated project links to it
    private Optional<LinkDirection> resolveDirection(final String currentProjectKey,
                                                     final String sourceProjectKey,
                                                     final String targetProjectKey) {
        // A link whose ends share a project never gets a direction; this also covers links wholly
        // inside the backup project.
        if (StringUtils.equals(sourceProjectKey, targetProjectKey)) return Optional.empty();

        Optional<LinkDirection> optionalLinkDirections = Optional.empty();
        // Example: backup project ABC, source ABC-1, target XYZ-2, XYZ holding 5 issues gives
        // OUTWARD; with the ends swapped it gives INWARD; with XYZ empty it stays empty.
        if (StringUtils.equals(sourceProjectKey, currentProjectKey)) {
            // The count here comes from ProjectUtil by project key, not from issueManager by
            // project id as in addMissingProject.
            if (ProjectUtil.getIssueCountForProject(targetProjectKey) > 0)
                optionalLinkDirections = Optional.of(LinkDirection.OUTWARD);
        } else if (StringUtils.equals(targetProjectKey, currentProjectKey)) {
            if (ProjectUtil.getIssueCountForProject(sourceProjectKey) > 0)
                optionalLinkDirections = Optional.of(LinkDirection.INWARD);
        }
        return optionalLinkDirections;
    }
}
