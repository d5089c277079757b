/*
 * Reacts to issue events for test plan issues. Creation reads a custom field of comma-separated
 * folder ids and replicates each folder that exists into the new plan's repository. Deletion and
 * issue type change run the same cleanup: they remove the tests filter of a dynamic plan, the
 * plan's outward test links and inward test execution links, and then its folders and leaves. A
 * move to another project hands the status migration for the plan's tests and their ancestor
 * requirements, from the old issue key to the new one, to a thread pool. Updates and other events
 * are ignored.
 */
package com.soldara.raven.event.handlers;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.event.handlers.helpers.XrayEventHelper;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.requirement.executor.XrayThreadPoolExecutor;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.RequirementStatusUpdateService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.impl.FolderStructureReplicationForTestPlanRepo;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPlanEventHandler implements RavenIssueEventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TestPlanEventHandler.class);
    private final RavenIssueLinkManager ravenIssueLinkManager;
    private final TestRepositoryManager testRepositoryManager;
    private final FolderRepository folderRepository;
    private final FolderStructureReplicationForTestPlanRepo folderStructureReplicationForTestPlanRepo;
    private final XrayEventHelper xrayEventHelper;
    private final RequirementService requirementService;

    private final XrayThreadPoolExecutor xrayThreadPoolExecutor;

    private final TestRunStatusCustomFieldService testRunStatusCustomFieldService;
    private final RequirementStatusUpdateService requirementStatusUpdateService;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final DynamicTestPlanService dynamicTestPlanService;

    public TestPlanEventHandler(IssueManager manager, RavenIssueTypeService service,
                                RavenIssueLinkManager ravenIssueLinkManager, TestRepositoryManager testRepositoryManager,
                                FolderRepository folderRepository, XrayEventHelper xrayEventHelper,
                                RequirementService requirementService,
                                XrayThreadPoolExecutor xrayThreadPoolExecutor,
                                TestRunStatusCustomFieldService testRunStatusCustomFieldService,
                                RequirementStatusUpdateService requirementStatusUpdateService,
                                ArchivableEntityFilter archivableEntityFilter, DynamicTestPlanService dynamicTestPlanService) {

        this.ravenIssueLinkManager = ravenIssueLinkManager;
        this.testRepositoryManager = testRepositoryManager;
        this.folderRepository = folderRepository;
        this.archivableEntityFilter = archivableEntityFilter;
        // The replicator is built here from the same folder repository and archivable-entity
        // filter that this handler holds, plus the issue manager and issue type service, which are
        // used only for this.
        this.folderStructureReplicationForTestPlanRepo = new FolderStructureReplicationForTestPlanRepo(folderRepository, manager, service, this.archivableEntityFilter);
        this.xrayEventHelper = xrayEventHelper;
        this.requirementService = requirementService;

        this.xrayThreadPoolExecutor = xrayThreadPoolExecutor;

        this.testRunStatusCustomFieldService = testRunStatusCustomFieldService;
        this.requirementStatusUpdateService = requirementStatusUpdateService;
        this.dynamicTestPlanService = dynamicTestPlanService;
    }

    @Override
    public void handleIssueTypeChanged(IssueEvent event) {
        // An issue type change gets the same cleanup as a deletion, so no plan filter, links,
        // folders or leaves remain tied to the issue afterwards.
        deleteRelatedEntities(event.getIssue());
    }

    @Override
    public void handleDeleted(IssueEvent event) {
        deleteRelatedEntities(event.getIssue());
    }

    private void deleteRelatedEntities(Issue issue) {
        // The tests filter is deleted only when the service reports the issue id as a dynamic
        // plan; for any other plan, cleanup starts with the links.
        if (dynamicTestPlanService.isDynamicTestPlan(issue.getId())) {
            LOG.info("Deleting Test PLan ('{}') > Test Plan Tests Filter", issue.getKey());
            dynamicTestPlanService.deleteTestPlanTestsFilter(issue.getId());
            LOG.info("Cleanup of Test Plan ('{}') > Test Plan Tests Filter completed with success upon deletion.", issue.getKey());
        }
        LOG.info("Deleting Test Plan ('{}') > Test links", issue.getKey());
        // The plan's tests are reached through outward TESTPLAN_TEST links, while test executions
        // point at the plan through inward TESTEXECUTION_TESTPLAN links, so both directions are
        // cleared.
        ravenIssueLinkManager.deleteOutwardIssueLinksEnforced(issue, RavenIssueLinkType.TESTPLAN_TEST);
        LOG.info("Cleanup of Test Plan ('{}') > Test links completed with success upon deletion.", issue.getKey());

        LOG.info("Deleting Test Plan ('{}') > Test Execution links", issue.getKey());
        ravenIssueLinkManager.deleteInwardIssueLinksEnforced(issue, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
        LOG.info("Cleanup of Test Plan ('{}') > Test Execution links completed with success upon deletion.", issue.getKey());

        LOG.info("Deleting Leaves and folders associated with Test Plan issue {}", issue.getKey());
        // Folders and leaves are removed by the plan's numeric issue id, unlike the links above,
        // which are removed through the Issue object.
        testRepositoryManager.deleteFoldersAndLeaves(issue.getId());
        LOG.info("Cleanup of Test Plan Leaves and folders associated with Test Plan issue {}", issue.getKey());
    }

    @Override
    public void handleCreated(IssueEvent event) {
        cloneTestPlanStructure(event.getIssue());
    }

    /**
     * Clones all selected Test Structures into new Test Plan
     *
     * @param issue test plan
     */
    private void cloneTestPlanStructure(Issue issue) {
        // Without the root-folders custom field nothing can be cloned, so the error is logged and
        // the method returns without replicating anything.
        CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TESTPLAN_ROOT_FOLDERS);
        if (customField == null) {
            LOG.error("Error replicating the Test Plan Structure, check if the custom field is present");
            return;
        }
        // The field value "12,,40" splits into "12", "" and "40". The blank entry is dropped, each
        // remaining entry is parsed with Long.valueOf, which throws for an entry that is not a
        // plain number, and ids with no stored folder are skipped. Each folder found is replicated
        // on its own into this plan only, with an empty second list, and a repeated id is
        // replicated once per occurrence.
        getCustomFieldValue(issue, customField).stream()
                .filter(StringUtils::isNotBlank)
                .map(Long::valueOf)
                .map(folderRepository::findFolder)
                .filter(Optional::isPresent)
                .forEach(optional -> folderStructureReplicationForTestPlanRepo.replicate(Collections.singletonList(issue.getKey()),
                        Collections.emptyList(), new FolderBean(optional.get())));
    }

    private List<String> getCustomFieldValue(Issue issue, CustomField field) {
        // A null field value yields an empty list. Otherwise the value's toString is split on
        // commas without trimming, so "5, 6" gives "5" and " 6".
        return Optional.ofNullable(issue.getCustomFieldValue(field))
                .map(o -> Arrays.asList(o.toString().split(","))).orElse(Collections.emptyList());
    }

    @Override
    public void handleUpdated(IssueEvent event) {
        //NOOP
    }

    @Override
    public void handleOther(IssueEvent event) {
        //NOOP
    }

    @Override
    public void handleMoved(IssueEvent event) {
        Issue issue = event.getIssue();
        // The move is acted on only when the change log yields an old project that differs from
        // the issue's current project. A move within one project, or a change log without a
        // project change, does nothing.
        Optional<Project> sourceProjectFromEvent = xrayEventHelper.getSourceProjectFromEvent(event);
        if (sourceProjectFromEvent.isPresent()) {
            Project oldProject = sourceProjectFromEvent.get();
            Project newProject = issue.getProjectObject();
            if (!Objects.equals(oldProject, newProject)) {
                Optional<String> sourceIssueKeyFromEvent = xrayEventHelper.getSourceIssueKeyFromEvent(event);
                // Statuses are stored under the old plan key, so without that key there is nothing
                // to migrate from; the move is logged as an error and dropped.
                if (!sourceIssueKeyFromEvent.isPresent()) {
                    LOG.error("Unable to obtain the old Test Plan Issue key of {}", issue.getKey());
                    return;
                }
                String oldTestPlanKey = sourceIssueKeyFromEvent.get();

                // Migration runs on the thread pool, so the event handler returns at once. The
                // lambda captures the issue and the old key, and the label names the new key.
                xrayThreadPoolExecutor.runAsync(() -> migrateStatusesLinkedToTestPlan(issue, oldTestPlanKey),
                        "[MOVE ISSUE EVENT] Migrating all tests run status bundles in Test Plan: " + issue.getKey());
            }
        }
    }

    /**
     * Gathers the plan's tests through outward links, then the requirement ids that are ancestors
     * of any of those tests, collected into a set so that a requirement shared by several tests is
     * migrated once. Each test's group is migrated before the requirement statuses, both from the
     * old key to the new one, and the elapsed milliseconds are logged at debug level.
     */
    private void migrateStatusesLinkedToTestPlan(Issue issue, String sourceIssueKey) {
        LOG.debug("Starting migrating all statuses linked to Test Plan '{}' (previous key: {})", issue.getKey(),
                sourceIssueKey);

        long ini = System.currentTimeMillis();
        String newTestPlanKey = issue.getKey();
        List<Issue> tests = ravenIssueLinkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTPLAN_TEST);
        Set<Long> requirements = tests.stream()
                .map(requirementService::getTestAncestorRequirementIds)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        tests.forEach(test -> testRunStatusCustomFieldService.migrateGroup(test, sourceIssueKey, newTestPlanKey));
        requirementStatusUpdateService.migrateStatuses(requirements, sourceIssueKey, newTestPlanKey);
        LOG.debug("Finished migrating all statuses (Test & Requirements) in {} ms", System.currentTimeMillis() - ini);
    }
}
