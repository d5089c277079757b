/*
 * Builds a repository validator for a key, but only when the key names an existing project. The
 * validator it returns is bound to that project and to the folder repository, issue manager and
 * issue type service held by this factory.
 */
package com.soldara.raven.rest.api.deprecated.v1.testrepository.impl;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.ProjectRepositoryValidatorFactory;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.RepositoryValidator;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Optional;

public class ProjectRepositoryValidatorFactoryImpl implements ProjectRepositoryValidatorFactory {

    private final ProjectManager projectManager;
    private final FolderRepository folderRepository;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;

    public ProjectRepositoryValidatorFactoryImpl(ProjectManager projectManager, FolderRepository folderRepository, IssueManager issueManager, RavenIssueTypeService issueTypeService) {
        this.projectManager = projectManager;
        this.folderRepository = folderRepository;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
    }

    /**
     * Returns empty instead of failing when no project has this key.
     */
    @Override
    public Optional<RepositoryValidator> createValidator(String key) {
        return Optional.ofNullable(projectManager.getProjectObjByKey(key)).map(project ->
                new ProjectRepositoryValidator(project, folderRepository, issueManager, issueTypeService));
    }
}
