/*
 * Builds a repository validator for a key, but only when the key resolves to an issue that the
 * issue type service accepts as a test plan. The validator is bound to that issue and to the
 * search, JQL and folder repository collaborators held here.
 */
package com.soldara.raven.rest.api.deprecated.v1.testrepository.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.RepositoryValidator;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.TestPlanRepositoryValidatorFactory;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.wrapper.IssueSearcher;

import java.util.Optional;

public class TestPlanRepositoryValidatorFactoryImpl implements TestPlanRepositoryValidatorFactory {

    private final IssueManager issueManager;
    private final IssueSearcher issueSearcher;
    private final JqlStringSupport jqlStringSupport;
    private final SearchService searchService;
    private final FolderRepository folderRepository;
    private final RavenIssueTypeService issueTypeService;

    public TestPlanRepositoryValidatorFactoryImpl(IssueManager issueManager, IssueSearcher issueSearcher, JqlStringSupport jqlStringSupport, SearchService searchService, FolderRepository folderRepository, RavenIssueTypeService issueTypeService) {
        this.issueManager = issueManager;
        this.issueSearcher = issueSearcher;
        this.jqlStringSupport = jqlStringSupport;
        this.searchService = searchService;
        this.folderRepository = folderRepository;
        this.issueTypeService = issueTypeService;
    }

    /**
     * An unknown key and an issue of another type both yield empty, so callers cannot tell the two
     * cases apart.
     */
    @Override
    public Optional<RepositoryValidator> createValidator(String key) {
        return Optional.ofNullable(issueManager.getIssueObject(key))
                .filter(issueTypeService::isTestPlan)
                .map(issue -> new TestPlanRepositoryValidator(issue, issueSearcher, jqlStringSupport, searchService, folderRepository));

    }
}
