/*
 * Classifies a key or numeric id as either a test-plan issue or a project, and turns that into
 * folder queries, test id sets and entity ids. Most lookups try the issue first, using the issue
 * type service to check whether it is a test plan. If it is not, the same key or id is looked up
 * as a project. The folder type is then used to pick the JQL builder or the set of test ids.
 * Missing entities come back as empty Optionals or failed OperationResults rather than exceptions.
 */
package com.soldara.raven.rest.api.deprecated.v1.testrepository.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.maintenance.IssueDAO;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.FolderType;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.FolderTypeHelper;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.JQLUtils;
import com.soldara.raven.util.OperationResult;

import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderTypeHelperImpl implements FolderTypeHelper {

    private static final Logger logger = LoggerFactory.getLogger(FolderTypeHelperImpl.class);
    private final RavenIssueTypeService issueTypeService;
    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final JqlStringSupport jqlStringSupport;
    private final IssueDAO issueDAO;

    public FolderTypeHelperImpl(RavenIssueTypeService issueTypeService, IssueManager issueManager, ProjectManager projectManager, JqlStringSupport jqlStringSupport, IssueDAO issueDAO) {
        this.issueTypeService = issueTypeService;
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.jqlStringSupport = jqlStringSupport;
        this.issueDAO = issueDAO;
    }

    /**
     * A test-plan issue wins over a project with the same key; a key that is neither yields an
     * empty Optional.
     */
    @Override
    public Optional<FolderType> getFolderTypeByKey(String key) {
        MutableIssue issueObject = issueManager.getIssueObject(key);
        if (issueTypeService.isTestPlan(issueObject)) {
            return Optional.of(FolderType.TEST_PLAN);
        } else {
            return Optional.ofNullable(projectManager.getProjectObjByKey(key))
                    .map(project -> FolderType.TEST);
        }
    }

    /**
     * The same numeric id is tried first as an issue id and then as a project id.
     */
    @Override
    public Optional<FolderType> getFolderTypeById(long id) {
        MutableIssue issueObject = issueManager.getIssueObject(id);
        if (issueTypeService.isTestPlan(issueObject)) {
            return Optional.of(FolderType.TEST_PLAN);
        } else {
            return Optional.ofNullable(projectManager.getProjectObj(id))
                    .map(project -> FolderType.TEST);
        }
    }

    /**
     * Gives the test plan's issue key, or otherwise the key of the project with that id.
     */
    @Override
    public Optional<String> getEntityKey(long id) {
        Issue issueObject = issueManager.getIssueObject(id);
        if (issueTypeService.isTestPlan(issueObject)) {
            return Optional.of(issueObject.getKey());
        } else {
            return Optional.ofNullable(projectManager.getProjectObj(id)).map(Project::getKey);
        }
    }

    /**
     * Passes this helper to the folder type so it can build its query from the key.
     */
    @Override
    public Optional<String> getFolderJqlByKey(String key) {
        return getFolderTypeByKey(key).map(folderType -> folderType.getJql(this, key));
    }
    /**
     * Empty when the id resolves to no entity or the key gives no folder type.
     */
    @Override
    public Optional<String> getFolderJqlById(long id) {
        return getEntityKey(id).flatMap(this::getFolderJqlByKey);
    }

    @Override
    public String getTestPlanTestsJql(String key) {
        return JQLUtils.issueInJQL(jqlStringSupport,"testPlanTests",key);
    }

    /**
     * For key ABC and a Test issue type with id 10001 this builds ` project = "ABC" and issuetype
     * = 10001`; if the type is not found, the literal name Test is used instead.
     */
    @Override
    public String getTestsJqlForProject(String key) {
        return " project = \""+key+"\" and issuetype = "+
                issueTypeService.safeFindIssueType(RavenIssueType.TEST).map(IssueConstant::getId).orElse("Test");
    }

    /**
     * A missing project maps to empty, so the failure names the id.
     */
    @Override
    public OperationResult<Set<Long>> getProjectTestIds(long id) {
        return Optional.of(id).map(projectManager::getProjectObj)
                .map(issueDAO::findProjectTestIds)
                .orElseGet(() -> OperationResult.fail("Project not found " + id));
    }

    /**
     * Issues that exist but are not test plans fail the same way as missing ones.
     */
    @Override
    public OperationResult<Set<Long>> getTestPlanTestIds(long id) {
        return Optional.of(id).map(issueManager::getIssueObject)
                .filter(issueTypeService::isTestPlan)
                .map(issueDAO::findTestPlanTestIds)
                .orElseGet(() -> OperationResult.fail("Not a valid test plan " + id));
    }

    /**
     * Projects are tried before issues, so a key that matches both resolves to the project id.
     */
    @Override
    public Optional<Long> getEntityId(String key) {
        if (key == null) {
            logger.error("Null entity key");
            return Optional.empty();
        }
        Project projectObjByKey = projectManager.getProjectObjByKey(key);
        if (projectObjByKey != null) {
            return Optional.of(projectObjByKey.getId());
        }
        Issue issueObject = issueManager.getIssueObject(key);
        if (issueObject != null) {
            return Optional.of(issueObject.getId());
        }
        logger.error("Requested invalid entity key {}", key);
        return Optional.empty();
    }

    @Override
    public Optional<Long> getProjectId(String key) {
        Project projectObjByKey = projectManager.getProjectObjByKey(key);
        if (projectObjByKey != null) {
            return Optional.of(projectObjByKey.getId());
        }
        logger.error("Requested invalid project entity key {}", key);
        return Optional.empty();
    }

    /**
     * Only checks that an issue exists; the test-plan type check happens later in
     * getTestPlanTestIds.
     */
    @Override
    public Optional<Long> getTestPlanId(String key) {
        Issue issueObject = issueManager.getIssueObject(key);
        if (issueObject != null) {
            return Optional.of(issueObject.getId());
        }
        logger.error("Requested invalid test plan entity key {}", key);
        return Optional.empty();
    }

    /**
     * An unknown key gives a failure with no message.
     */
    @Override
    public OperationResult<Set<Long>> getProjectTestIdsByKey(String key) {
        return getProjectId(key)
                .map(this::getProjectTestIds)
                .orElseGet(OperationResult::fail);
    }

    @Override
    public OperationResult<Set<Long>> getTestPlanTestIdsByKey(String key) {
        return getTestPlanId(key)
                .map(this::getTestPlanTestIds)
                .orElseGet(OperationResult::fail);
    }
}
