/*
 * Builds TestBean2 beans from issue ids. Each id is first fetched through IssueService with the
 * caller's permissions. When that fetch fails but IssueManager still finds the issue, an error
 * bean carrying the issue key and the joined error messages is returned instead. The batch path
 * also drops archived issues and non-Test issues. The single-id path applies neither filter.
 */
package com.soldara.raven.validator.impl;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.rest.internal.testrepository.beans.test.TestBean2;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.validator.IssueRetrievalValidator;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class IssueRetrievalValidatorImpl implements IssueRetrievalValidator {
    private final IssueService issueService;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final ArchivableEntityFilter archivableEntityFilter;

    public IssueRetrievalValidatorImpl(final IssueService issueService, final IssueManager issueManager, final RavenIssueTypeService issueTypeService, final ArchivableEntityFilter archivableEntityFilter) {
        this.issueService = issueService;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.archivableEntityFilter = archivableEntityFilter;
    }

    @Override
    public List<TestBean2> retrieveTests(final List<Long> ids) {
        // With no logged-in user, a null user is passed to the issue service for every id.
        ApplicationUser user = UserUtil.getLoggedInUserOpt().orElse(null);

        // Null ids are dropped. Ids giving no bean are removed, and the remaining beans keep the
        // input order.
        return ids.stream()
                  .filter(Objects::nonNull)
                  .map(id -> loadTestIfValid(id, user))
                  .filter(Optional::isPresent)
                  .map(Optional::get)
                  .collect(Collectors.toList());
    }

    @Override
    public Optional<TestBean2> retrieveTest(final Long id, final ApplicationUser user) {
        // A null id yields an empty Optional without any lookup.
        return Optional.ofNullable(id).flatMap(value -> findTest(value, user));
    }

    private Optional<TestBean2> loadTestIfValid(final Long id, @Nullable final ApplicationUser user) {
        var issueResult = issueService.getIssue(user, id);

        // When the fetch succeeds, archived issues and non-Test issues give empty.
        if (issueResult.isValid()) {
            if (archivableEntityFilter.isArchived(issueResult.getIssue())) {
                return Optional.empty();
            } else {
                return issueTypeService.isTest(issueResult.getIssue()) ? Optional.of(TestBean2.fromIssue(issueResult.getIssue())) : Optional.empty();
            }
        }

        // Looked up without permission checks, to decide whether the failed fetch concerns an
        // existing, unarchived Test.
        MutableIssue issue = issueManager.getIssueObject(id);

        if (issue != null && issueTypeService.isTest(issue) && !archivableEntityFilter.isArchived(issue)) {
            return createFailedTest(id, issueResult, issue);
        } else {
            return Optional.empty();
        }
    }

    private Optional<TestBean2> findTest(final Long id, @Nullable final ApplicationUser user) {
        // Unlike loadTestIfValid, no Test-type or archive check is applied, so any visible issue
        // becomes a bean.
        var issueResult = issueService.getIssue(user, id);

        if (issueResult.isValid()) {
            return Optional.of(TestBean2.fromIssue(issueResult.getIssue()));
        }

        // Only an id matching no issue at all gives empty; an existing issue the user cannot see
        // yields an error bean.
        MutableIssue issue = issueManager.getIssueObject(id);

        if (issue == null) {
            return Optional.empty();
        }

        return createFailedTest(id, issueResult, issue);
    }

    @NotNull
    private Optional<TestBean2> createFailedTest(final Long id, final IssueService.IssueResult issueResult, final Issue issue) {
        // Error messages are joined with ", ", so ["A", "B"] gives "A, B". If the issue key is
        // null, the result is empty.
        var errors = String.join(", ", issueResult.getErrorCollection().getErrorMessages());

        return Optional.of(issue)
                       .map(Issue::getKey)
                       .map(
                               key -> TestBean2.fromError(
                                       errors,
                                       key,
                                       id
                               )
                       );
    }
}
