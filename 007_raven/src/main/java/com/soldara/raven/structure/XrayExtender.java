/*
 * Extends Structure issue rows with generated child rows and turns drag-and-drop moves of those
 * rows into test-run and issue-link changes. Child rows are added under test executions, sub-task
 * test executions, test sets, test plans and pre-conditions. Three boolean parameters are saved
 * from the configuration form and passed to both the row extender (TestRowExtender) and the action
 * handler (StructureActionHandler). The action handler checks a move, collects the affected tests
 * and gives Structure two TestLinkEffect objects: one applies the move and one, with the keys
 * swapped, undoes it. When a TestLinkEffect is applied it checks access again, plus the
 * dynamic-plan and test-limit rules, then registers a runnable that removes from the old parent
 * before adding to the new one. Each runnable publishes an issue-updated event on the issue it
 * changed.
 */
package com.soldara.raven.structure;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureRunnable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.IssueService.IssueResult;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.exception.LinkCreationException;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestPlanLinkCreator;
import com.soldara.raven.service.TestPlanTestValidatorHelper;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.MutualTestPlansUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends Structure issue tables with the tests of test executions, test sets, test plans and pre-conditions,
 * and handles moving issues between them.
 */
public class XrayExtender extends AbstractGenerator.Extender {

    private static final Logger LOG = LoggerFactory.getLogger(XrayExtender.class);

    /**
     * Link queries and writes for test sets, test plans, executions and pre-conditions go through
     * this manager; the link direction differs per link type, so the argument order matters at
     * each call.
     */
    private final RavenIssueLinkManager issueLinkManager;
    private final TestRunManager testRunManager;
    /**
     * Holds the type checks used for nearly every routing decision below; the second field of the
     * same type, ravenIssueTypeService, is read only by the isTest checks in the dynamic-plan
     * validations.
     */
    private final RavenIssueTypeService issueTypeService;
    private final IssueManager issueManager;
    private final IssueService issueService;
    private final EventPublisher eventPublisher;
    private final I18nHelper i18n;
    private final RavenCustomFieldValueProvider ravenCustomFieldValueProvider;
    /**
     * Read only by the MutualTestPlansUtil queries that find the tests and executions shared by a
     * plan and an execution.
     */
    private final ActiveObjects ao;
    private final TestPlanLinkCreator testPlanLinkCreator;
    private final TestPlanTestValidatorHelper testPlanTestValidatorHelper;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final PermissionService permissionService;
    private final DynamicTestPlanService dynamicTestPlanService;
    private final RavenIssueTypeService ravenIssueTypeService;
    private final TestVersionManager testVersionManager;

    /**
     * Only stores its collaborators and calls none of them, so nothing here depends on the
     * services being ready.
     */
    public XrayExtender(RavenIssueLinkManager issueLinkManager,
                            TestRunManager testRunManager,
                            RavenIssueTypeService issueTypeService,
                            IssueManager issueManager,
                            IssueService issueService,
                            EventPublisher eventPublisher,
                            I18nHelper i18n,
                            RavenCustomFieldValueProvider ravenCustomFieldValueProvider,
                            ActiveObjects ao,
                            TestPlanLinkCreator testPlanLinkCreator,
                            TestPlanTestValidatorHelper testPlanTestValidatorHelper,
                            ArchivableEntityFilter archivableEntityFilter,
                            PermissionService permissionService,
                            DynamicTestPlanService dynamicTestPlanService,
                            RavenIssueTypeService ravenIssueTypeService,
                            TestVersionManager testVersionManager
                          ) {
        this.issueLinkManager = issueLinkManager;
        this.testRunManager = testRunManager;
        this.issueTypeService = issueTypeService;
        this.issueManager = issueManager;
        this.issueService = issueService;
        this.eventPublisher = eventPublisher;
        this.i18n = i18n;
        this.ravenCustomFieldValueProvider=ravenCustomFieldValueProvider;
        this.ao = ao;
        this.testPlanLinkCreator = testPlanLinkCreator;
        this.testPlanTestValidatorHelper = testPlanTestValidatorHelper;
        this.archivableEntityFilter = archivableEntityFilter;
        this.permissionService = permissionService;
        this.dynamicTestPlanService = dynamicTestPlanService;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.testVersionManager=testVersionManager;
    }

    /**
     * These three keys name the entries in the saved parameter map; the form, the extender
     * function and the action handler all read them, so they must stay in step.
     */
    private static final String MANAGE_EXECUTIONS = "manageTestExecutions";
    private static final String MANAGE_TESTPLAN_TESTS = "manageTestPlansTests";
    private static final String SYNCHRONIZE_EXECUTIONS = "synchronizeExecutions";

    @Nullable
    @Override
    public ExtenderFunction getExtenderFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context) {
        // The recording filter is registered with the generation context, and extend() records
        // each parent row it expands, so the context can relate later item changes to rows this
        // extender produced.
        final RecordingItemChangeFilter itemChangeFilter = BasicItemChangeFilter.createRecording();
        context.addItemChangeFilter(itemChangeFilter);
        // synchronizeExecutions is not read here because generating rows never needs it; only the
        // two flags that decide which children appear are passed on.
        boolean manageTestExecutions = StructureUtil.getSingleParameterBoolean(parameters, MANAGE_EXECUTIONS);
        boolean manageTestPlansTests = StructureUtil.getSingleParameterBoolean(parameters, MANAGE_TESTPLAN_TESTS);
        // Inside TestRowExtender, manageTestExecutions becomes includeExecutions and
        // manageTestPlansTests becomes includeTestPlanTests.
        return new TestRowExtender(itemChangeFilter, manageTestExecutions, manageTestPlansTests);
    }

    @Override
    @Nullable
    public ActionHandler.ExtenderActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
        // A new handler is built from each parameter map, so its three flags are fixed for that
        // handler's lifetime.
        boolean manageTestExecutions = StructureUtil.getSingleParameterBoolean(parameters, MANAGE_EXECUTIONS);
        boolean manageTestPlansTests = StructureUtil.getSingleParameterBoolean(parameters, MANAGE_TESTPLAN_TESTS);
        boolean synchronizeExecutions = StructureUtil.getSingleParameterBoolean(parameters, SYNCHRONIZE_EXECUTIONS);
        return new StructureActionHandler(manageTestExecutions, manageTestPlansTests, synchronizeExecutions);
    }

    /**
     * No extra summary entries are added, so the summary shows none of the three options.
     */
    @Override
    public void addParametersForSummary(@NotNull Map<String, Object> savedParameters, @NotNull Map<String, Object> summaryParameters) {
    }

    @Override
    public void addParametersToForm(@NotNull Map<String, Object> savedParameters, @NotNull Map<String, Object> formParameters) throws GeneratorUnavailableException {
        // The saved raw values are copied into the form under the same keys, so the form opens
        // with the choices that were saved before.
        formParameters.put(MANAGE_EXECUTIONS, StructureUtil.getSingleParameter(savedParameters, MANAGE_EXECUTIONS));
        formParameters.put(MANAGE_TESTPLAN_TESTS, StructureUtil.getSingleParameter(savedParameters, MANAGE_TESTPLAN_TESTS));
        formParameters.put(SYNCHRONIZE_EXECUTIONS, StructureUtil.getSingleParameter(savedParameters, SYNCHRONIZE_EXECUTIONS));
    }

    @NotNull
    @Override
    public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> parameters,
                                                       @NotNull ErrorCollection errorCollection) throws GeneratorUnavailableException {
        // Each option becomes a plain boolean; errorCollection is never filled, so building
        // parameters from the form cannot fail validation.
        boolean manageTestExecutions = StructureUtil.getSingleParameterBoolean(parameters, MANAGE_EXECUTIONS);
        boolean manageTestPlans = StructureUtil.getSingleParameterBoolean(parameters, MANAGE_TESTPLAN_TESTS);
        boolean synchronizeExecutions = StructureUtil.getSingleParameterBoolean(parameters, SYNCHRONIZE_EXECUTIONS);
        // The values are autoboxed booleans and therefore never null, which ImmutableMap.of needs.
        return ImmutableMap.of(MANAGE_EXECUTIONS, manageTestExecutions,
                MANAGE_TESTPLAN_TESTS, manageTestPlans,
                SYNCHRONIZE_EXECUTIONS, synchronizeExecutions); 

    }

    /**
     * Handles user actions on rows this extender generated: moves are turned into effects, and
     * reorders are always blocked.
     */
    private class StructureActionHandler implements ActionHandler.ExtenderActionHandler {
        private final boolean manageTestExecutions;
        private final boolean manageTestPlansTests;
        private final boolean synchronizeExecutions;
        

        public StructureActionHandler(boolean manageTestExecutions, boolean manageTestPlansTests, boolean synchronizeExecutions) {
            this.manageTestExecutions = manageTestExecutions;
            this.manageTestPlansTests = manageTestPlansTests;
            this.synchronizeExecutions = synchronizeExecutions;
        }

        /**
         * Steps run in order: collect the tests behind the moved row, resolve the target parent,
         * resolve the source parent, apply the pre-condition and permission filters, then build
         * the effects. Example: dragging test T from test set A to test plan P gives the target
         * type name "Test Plan", which differs from the source's "Test Set", so removeKey stays
         * null and T is added to P while staying in A.
         */
        @Override
        public void moveExtension(@NotNull StructureRow row, @Nullable StructurePosition from, @Nullable StructurePosition to, @NotNull HandlingContext context) {
            String removeKey = null;
            String addKey = null;
            String addIssueType = null;
            // Stays empty when the moved row is not an issue, in which case the effects carry no
            // test keys.
            List<Issue> movedTests = new ArrayList<>();
            boolean fromTestSet=false;
            // At least one position is needed; a move with neither a source nor a target is
            // rejected with IllegalArgumentException.
            Preconditions.checkArgument(from != null || to != null, "\"from\" and \"to\" arguments are both null");

            if (CoreIdentities.isIssue(row.getItemId())) {
                Issue movedIssue = row.getItem(Issue.class);
                // A null item means the current user cannot load the issue, so this handler yields
                // rather than blocking.
                if (movedIssue == null) {
                    context.yield(i18n.getText("raven.structure.extenders.xray.action.no-access"));
                    return;
                }

                if (isSupportedIssue(movedIssue)) {
                    // Set only when the moved row is itself a test set; later it lets an add go
                    // ahead even when the test is already linked or already has a run in the
                    // target.
                    fromTestSet=issueTypeService.isTestSet(movedIssue);
                    movedTests = collectMovedTests(to, context, movedIssue);
                } else {
                    context.block(i18n.getText("raven.structure.extenders.xray.action.not-an-test", movedIssue.getKey()));
                    return;
                }
            }
            
            // A null result means resolveIssue has already yielded or blocked, so returning here
            // leaves the context as it set it.
            if (to != null) {
                Issue addIssue = resolveIssue(to.getUnder(), context);
                if (addIssue == null) {
                    return;
                }
                // Source and target types are compared by the name of the issue type definition,
                // not by the issue objects.
                addIssueType=issueTypeService.findIssueTypeDefById(addIssue.getIssueType().getId()).getName();
                addKey = addIssue.getKey();
            }

            if (from != null) {
                Issue removeIssue = resolveIssue(from.getUnder(), context);
                if (removeIssue == null) {
                    return;
                }

                // The source is unlinked only when there is no target, or when the target has the
                // same type name, so a move between containers of different types becomes a plain
                // add.
                if(addIssueType == null || addIssueType.equals(issueTypeService.findIssueTypeDefById(removeIssue.getIssueType().getId()).getName())){
                    removeKey = removeIssue.getKey();
                }
            }
            
            // Neither side resolved to a usable key, so no effect is created.
            if(addKey==null && removeKey==null){
                return;
            }    
            
            // The target is fetched again by key; the pre-condition and container checks below use
            // this object.
            Issue addIssue = issueManager.getIssueObject(addKey);
            // For a pre-condition target, only tests whose test kind value equals the
            // pre-condition's kind value are kept, and of those only the ones the user may edit,
            // because the link is written on the test side. Example: a moved test set with three
            // tests, two of the matching kind and one of them editable, carries a single test key.
            if(issueTypeService.isPreCondition(addIssue)){
                List<Issue> validTests=filterByCustomField(addKey,movedTests);
                if(validTests.isEmpty()){
                    context.block(i18n.getText("raven.structure.extenders.xray.preconditiontype-testtype-mismatch-error"));
                    return;
                } else {
                    movedTests=validTests.stream().filter(permissionService::hasEditPermission)
                                            .collect(Collectors.toList());
                    if(movedTests.isEmpty()){
                        context.block(i18n.getText("admin.errors.issues.no.permission.to.edit"));
                        return;
                    }
                }              
            }
            
            // Test sets, test plans and executions store the change on the target itself, so the
            // user needs edit permission on it.
            if((issueTypeService.isTestSet(addIssue) || issueTypeService.isTestPlan(addIssue) ||
                issueTypeService.isExecutionIssue(addIssue)) && !permissionService.hasEditPermission(addIssue)){
                    context.block(i18n.getText("admin.errors.issues.no.permission.to.edit"));
                    return;
            }

            applyMove(context, removeKey, addKey, movedTests, fromTestSet);
        }
               
        /**
         * Tests and test sets are always movable; test executions and sub-task test executions
         * only when execution management is enabled, and moveExtension blocks every other type.
         */
        private boolean isSupportedIssue(Issue issue) {
            return issueTypeService.isTest(issue) || issueTypeService.isTestSet(issue) ||
                    ((issueTypeService.isTestExecution(issue) || issueTypeService.isSubTaskTestExecution(issue)) && this.manageTestExecutions);
        }

        /**
         * The first effect performs the move and the second, with add and remove keys swapped,
         * undoes it: the undo removes the tests from the target and puts them back under the
         * source. Both effects share the same moved tests and flags.
         */
        private void applyMove(@NotNull HandlingContext context, String removeKey, String addKey,
                               List<Issue> movedTests, boolean fromTestSet) {
            context.effect(createAddEffect(removeKey, addKey, movedTests, fromTestSet, this.manageTestExecutions, this.manageTestPlansTests, this.synchronizeExecutions),
                    createRemoveEffect(addKey, removeKey, movedTests, fromTestSet, this.manageTestExecutions, this.manageTestPlansTests, this.synchronizeExecutions));        
       }

        //returns an list of tests that corresponds to the movedIssue 
        private ArrayList<Issue> collectMovedTests(StructurePosition to, @NotNull HandlingContext context, Issue movedIssue) {
            // A test gives itself (unless it is blocked below), a test set gives the tests it
            // links with TESTSET_TEST, and a managed execution gives itself; any other issue gives
            // an empty list.
            ArrayList<Issue> collected = new ArrayList<>();
            if (issueTypeService.isTest(movedIssue)) {
                if (!manageTestPlansTests) {
                    //If test is being dragged to a test plan but the test plan test management is NOT enabled
                    if ((to != null) && (issueTypeService.isTestPlan(resolveIssue(to.getUnder(), context)))) {
                        // After blocking, the test is not added, so the returned list is empty.
                        context.block(i18n.getText("raven.structure.extenders.xray.action.testplantests.notenabled")); 
                    }
                    else {
                        collected.add(movedIssue);
                    }
                } else {
                    collected.add(movedIssue);
                }
            } else if (issueTypeService.isTestSet(movedIssue)) {
                // A test set with no linked tests gives an empty list, and the resulting effect
                // then names no tests.
                collected.addAll(issueLinkManager.getOutwardIssueLinks(movedIssue, RavenIssueLinkType.TESTSET_TEST));
            } else if (((issueTypeService.isTestExecution(movedIssue) || issueTypeService.isSubTaskTestExecution(movedIssue))
                && this.manageTestExecutions)) {
                collected.add(movedIssue);
            } 
            return collected;
        }
        
        /**
         * Compares each test's kind value with the pre-condition's kind value using equals and
         * keeps the matching tests in their input order; an empty input gives an empty result,
         * which moveExtension reports as a kind mismatch.
         */
        private List<Issue> filterByCustomField(String addKey,List<Issue> tests){
            Issue addIssue = issueManager.getIssueObject(addKey);
            List<Issue> validTests=Lists.newArrayList();
            for(Issue test:tests){
                if(ravenCustomFieldValueProvider.getPreconditionKind(addIssue).getValue()
                        .equals(ravenCustomFieldValueProvider.getTestKind(test).getValue())){
                    validTests.add(test);
                }
            }
            return validTests;
          
        }

        private TestLinkEffect createAddEffect(String tobeRemovedKey,String toBeAddedKey, List<Issue> movedTests, boolean fromTestSet, boolean manageTestExecutions, boolean manageTestPlansTests, boolean synchronizeExecutions) {
            // Only keys are stored, so the effect fetches the issues again, with permission
            // checks, at the time it is applied.
            List<String> movedTestsKeys = movedTests.stream().map(Issue::getKey).collect(Collectors.toList());
            return new TestLinkEffect(tobeRemovedKey,toBeAddedKey, movedTestsKeys, fromTestSet, manageTestExecutions, manageTestPlansTests, synchronizeExecutions);
        }

        // inverse effect used to undo the move; the caller passes the keys swapped
        private TestLinkEffect createRemoveEffect(String tobeRemovedKey, String toBeAddedKey,List<Issue> movedTests,boolean fromTestSet, boolean manageTestExecutions, boolean manageTestPlansTests, boolean synchronizeExecutions) {
            List<String> movedTestsKeys = movedTests.stream().map(Issue::getKey).collect(Collectors.toList());
            return new TestLinkEffect(tobeRemovedKey, toBeAddedKey,movedTestsKeys, fromTestSet, manageTestExecutions, manageTestPlansTests, synchronizeExecutions);
        }

        //verifies that it is possible to continue the dragDrop
        @Nullable
        private Issue resolveIssue(@NotNull StructureRow under, @NotNull HandlingContext context) {
            // A target that is not an issue row yields, so other handling may still take the
            // action; an issue the user cannot read blocks. Both cases return null, and callers
            // simply return.
            ItemIdentity itemIdentity = under.getItemId();
            if (!CoreIdentities.isIssue(itemIdentity)) {
                // moving into issue rows
                context.yield(i18n.getText("raven.structure.extenders.xray.action.not-an-issue"));
                return null;
            }
            // IssueService loads the issue as the current Structure user, so an issue that user
            // cannot see gives an invalid result instead of the issue.
            IssueResult issueResult = issueService.getIssue(StructureAuth.getUser(), itemIdentity.getLongId());
            if (!issueResult.isValid()) {
                context.block(i18n.getText("raven.structure.extenders.xray.action.no-access"));
                return null;
            }
            return issueResult.getIssue();
        }

        @Override
        public void reorderExtension(@NotNull StructureRow row, @NotNull StructurePosition from, @NotNull StructurePosition to, @NotNull HandlingContext context) {
            // Reordering extended rows is not supported
            context.block(i18n.getText("raven.structure.extenders.xray.action.reorder-blocked"));
        }

        @NotNull
        @Override
        public String getAddOptionDescription() {
            // The texts of the two options this handler supports come from i18n; the reorder text
            // stays empty because reordering is always blocked.
            return i18n.getText("raven.structure.extenders.xray.action.add.description");
        }

        @NotNull
        @Override
        public String getMoveOptionDescription() {
            return i18n.getText("raven.structure.extenders.xray.action.move.description");
        }

        @NotNull
        @Override
        public String getReorderOptionDescription() {
            return "";
        }
    }

    /**
     * Generates the child rows under supported parent issues; what a test plan shows depends on
     * the two include flags.
     */
    private class TestRowExtender implements ExtenderFunction {
        private final RecordingItemChangeFilter itemChangeFilter;
        private final boolean includeExecutions;
        private final boolean includeTestPlanTests;

        public TestRowExtender(RecordingItemChangeFilter itemChangeFilter, boolean includeExecutions, boolean includeTestPlansTests) {
            this.itemChangeFilter = itemChangeFilter;
            this.includeExecutions = includeExecutions;
            this.includeTestPlanTests = includeTestPlansTests;
        }

        @Override
        public boolean isApplicableTo(StructureRow row) {
            // Exactly five parent types are extended; any row that is not an issue, or that the
            // user cannot load, is left without generated children.
            return CoreIdentities.isIssue(row.getItemId())   && row.getItem(Issue.class) != null &&
                    (issueTypeService.isTestExecution(row.getItem(Issue.class))||
                    issueTypeService.isSubTaskTestExecution(row.getItem(Issue.class))||
                    issueTypeService.isTestSet(row.getItem(Issue.class))||
                    issueTypeService.isTestPlan(row.getItem(Issue.class))||
                    issueTypeService.isPreCondition(row.getItem(Issue.class)));
        }

        @Override
        public void extend(@NotNull StructureRow parentRow, @NotNull ItemForestBuilder forestBuilder) {
            // The type check repeats isApplicableTo, so extend adds nothing if it is called for
            // any other row.
            Issue parentIssue =parentRow.getItem(Issue.class);
            if (parentIssue != null && 
                    (issueTypeService.isTestExecution(parentIssue) || 
                     issueTypeService.isSubTaskTestExecution(parentIssue) ||
                     issueTypeService.isTestSet((parentRow.getItem(Issue.class)))||
                     issueTypeService.isTestPlan(parentRow.getItem(Issue.class)) ||
                     issueTypeService.isPreCondition(parentRow.getItem(Issue.class)))) {
                // The parent is recorded before its children are added so that the change filter
                // links this parent to the rows generated under it.
                itemChangeFilter.recordItem(parentRow);
                List<Issue> childIssues = getChildIssues(parentIssue);
                // One row is added per returned issue, in the order getChildIssues gives them.
                for (Issue item : childIssues) {
                    forestBuilder.nextRow(CoreIdentities.issue(item.getId()));
                }

            }
        }
        
        /**
         * Test executions and sub-task test executions list the test of each of their test runs,
         * loaded in one bulk call. Test sets list their outward TESTSET_TEST links, and
         * pre-conditions list the tests from their inward pre-condition links.
         */
        private List<Issue> getChildIssues(@NotNull Issue parentIssue){  
            if (issueTypeService.isTestExecution(parentIssue)){
                return issueManager.getIssueObjects(testRunManager.getAllTestRunsForExecution(parentIssue).stream().map(TestRun::getTestIssueId).collect(Collectors.toList()));           
            } else if (issueTypeService.isSubTaskTestExecution(parentIssue)){
                return issueManager.getIssueObjects(testRunManager.getAllTestRunsForExecution(parentIssue).stream().map(TestRun::getTestIssueId).collect(Collectors.toList()));           
            } else if (issueTypeService.isTestSet(parentIssue)){
                return issueLinkManager.getOutwardIssueLinks(parentIssue,RavenIssueLinkType.TESTSET_TEST);
            } else if (issueTypeService.isTestPlan(parentIssue)){
                // Example: a plan with two TESTPLAN_TEST links and one inward
                // TESTEXECUTION_TESTPLAN link, with both flags on, gives three rows, tests first;
                // with both flags off it gives none.
                List<Issue> children = new ArrayList<>();
                if (includeTestPlanTests) {
                   children.addAll(issueLinkManager.getOutwardIssueLinks(parentIssue,RavenIssueLinkType.TESTPLAN_TEST));
                }
                if (includeExecutions) {
                    children.addAll(issueLinkManager.getInwardIssueLinks(parentIssue,RavenIssueLinkType.TESTEXECUTION_TESTPLAN));
                }
                return children;
            } else if (issueTypeService.isPreCondition(parentIssue)){
                // distinct runs before the lookup, so a test with several links to the same
                // pre-condition, such as links for different test versions, gives one row.
                return issueLinkManager.getInwardTestPreCondLinks(parentIssue).stream().map(
                            TestPreCondLink::getSourceIssue).distinct().map(issueManager::getIssueObject).collect(Collectors.toList());   
            } else {
                // Other types cannot reach here through extend, because extend checks the type
                // first; the empty list is the fallback.
                return Arrays.asList();
            }
        }             
    }

    /**
     * One direction of a move, applied when Structure applies or undoes it: remove the tests from
     * removeKey's issue, add them to addKey's issue, or both. The tests are kept as keys so the
     * issues are fetched fresh each time.
     */
    private class TestLinkEffect implements ActionEffect {
        private String removeKey;
        private String addKey;
        private List<String> testKeys;
        private boolean fromTestSet;
        private final boolean manageTestExecutions;
        private final boolean manageTestPlansTests;
        private final boolean synchronizeExecutions;

        public TestLinkEffect(String removeKey, String addKey, List<String> testKeys, boolean fromTestSet,
                              boolean manageTestExecutions, boolean manageTestPlansTests, boolean synchronizeExecutions) {
            // Exactly one of removeKey and addKey may be null; moveExtension returns before
            // building effects when both are null.
            this.removeKey = removeKey; // the key that will be removed. It may be null
            this.addKey = addKey; // the key that will be added. It may be null
            this.testKeys = testKeys; // the keys of the tests involved (can be more than one if a test set was moved)
            this.fromTestSet = fromTestSet;
            this.manageTestExecutions = manageTestExecutions;
            this.manageTestPlansTests = manageTestPlansTests;
            this.synchronizeExecutions = synchronizeExecutions;
        }

        @Override
        public void apply(@NotNull EffectContext context) {
            // add does not check if the test is not assigned to another of the same type
            // does not check if the add position is valid
            // does not update test versions
            StructureRunnable rm = null;
            StructureRunnable add = null;

            // Holds only the tests the current user can load; the dynamic-plan checks below use
            // this list, while the add runnable and the limit check use every key in testKeys.
            List<Issue> checkedTestIssues = new ArrayList<>();
            testKeys.forEach(testKey -> {
                // validation, do this before returning the effect
                IssueResult issueResult = issueService.getIssue(StructureAuth.getUser(), testKey);
                if (!issueResult.isValid()) {
                    context.block(i18n.getText("raven.structure.extenders.xray.action.no-access"));
                    return;
                }
                checkedTestIssues.add(issueResult.getIssue());
            });

            if (addKey == null || addKey.isEmpty()) {
                //Move out of target Issue Type
            } else {

                // The target is checked here so that a missing or unreadable target blocks before
                // any runnable is registered.
                IssueResult addResult = issueService.getIssue(StructureAuth.getUser(), addKey);
                if (!addResult.isValid()) {
                    context.block(i18n.getText("raven.structure.extenders.xray.action.no-access"));
                    return;
                }

                // Building the runnable changes nothing; the link and test-run writes happen only
                // when Structure runs the registered effect.
                add = buildAddRunnable(context);
            }

            if (removeKey == null || removeKey.isEmpty()) {
                // this is a new issue, so do nothing (the default behaviour will be applied)
            } else {
                // validation, do this before returning the effect
                IssueResult removeResult = issueService.getIssue(StructureAuth.getUser(), removeKey);
                if (!removeResult.isValid()) {
                    context.block(i18n.getText("raven.structure.extenders.xray.action.no-access"));
                    return;
                }
                rm = buildRemoveRunnable(context);
            }
            
            // Three cases: both keys (remove, then add), add only, or remove only. Example: moving
            // test T from plan P1 to plan P2 registers one runnable with the removed-and-added
            // message naming T, P1 and P2.
            if(add!=null){
                if(rm!=null){
                    Optional<String> addMessage = checkAdditionAllowed(addKey, checkedTestIssues);
                    if(addMessage.isPresent()){
                        context.block(addMessage.get());
                        return;
                    }
                    Optional<String> removeMessage = checkRemovalAllowed(removeKey, checkedTestIssues);
                    if(removeMessage.isPresent()){
                        context.block(removeMessage.get());
                        return;
                    }
                    // andThen runs the removal first, so by the time the add runs the test is no
                    // longer under the source.
                    context.effect(i18n.getText("raven.structure.extenders.xray.action.removed-and-added-test", String.join(",", testKeys), removeKey, addKey), rm.andThen(add));
                } else {
                    Optional<String> addMessage = checkAdditionAllowed(addKey, checkedTestIssues);
                    if(addMessage.isPresent()){
                        context.block(addMessage.get());
                        return;
                    }
                    context.effect(i18n.getText("raven.structure.extenders.xray.action.added-test", String.join(",", testKeys),addKey), add);
                }
            } else {
                Optional<String> removeMessage = checkRemovalAllowed(removeKey, checkedTestIssues);
                if(removeMessage.isPresent()){
                    context.block(removeMessage.get());
                    return;
                }
                context.effect(i18n.getText("raven.structure.extenders.xray.action.removed-test", String.join(",", testKeys),removeKey), rm);
            }          
        }
        
        /**
         * Reloads the source and rejects the move when it is a dynamic test plan and at least one
         * moved issue is a test. Moving only executions out of a dynamic plan passes, because none
         * of them is a test.
         */
        private Optional<String> checkRemovalAllowed(String removeIssueKey, List<Issue> checkedTestIssues){
            IssueResult removeResult = issueService.getIssue(StructureAuth.getUser(), removeIssueKey);
            if (!removeResult.isValid()) {
                return Optional.of(i18n.getText("raven.structure.extenders.xray.action.no-access"));
    
            } 
            Issue removeIssue = removeResult.getIssue();
            // The check is anyMatch, so a single test among many moved issues is enough to block
            // the whole move.
            boolean isTestListContainTest = checkedTestIssues.stream().anyMatch(ravenIssueTypeService::isTest);
            if(issueTypeService.isTestPlan(removeIssue) && dynamicTestPlanService.isDynamicTestPlan(removeIssue.getId())
                                    && isTestListContainTest){
                return Optional.of(i18n.getText("dynamic-testplans.resource.cannot.add.remove.tests"));
            } 
            return Optional.empty();
        }
        
        /**
         * Runs the same dynamic-plan check on the target and then the test-limit check. The limit
         * check gets every test key and is run for every target type, and its message reports the
         * configured limit from getTestLimit.
         */
        private Optional<String> checkAdditionAllowed(String addIssueKey, List<Issue> checkedTestIssues){
            IssueResult addResult = issueService.getIssue(StructureAuth.getUser(), addIssueKey);
            if (!addResult.isValid()) {
                return Optional.of(i18n.getText("raven.structure.extenders.xray.action.no-access"));
    
            } 
            Issue addIssue = addResult.getIssue();
            boolean isTestListContainTest = checkedTestIssues.stream().anyMatch(ravenIssueTypeService::isTest);
            if(issueTypeService.isTestPlan(addIssue) && dynamicTestPlanService.isDynamicTestPlan(addIssue.getId())
                                    && isTestListContainTest){
                return Optional.of(i18n.getText("dynamic-testplans.resource.cannot.add.remove.tests"));
            } 

            if(!testPlanTestValidatorHelper.canLinkTestsByKey(addIssue, testKeys)){
                return Optional.of(i18n.getText("test-plan-max-number-tests-per-testplan-exceed", testPlanTestValidatorHelper.getTestLimit()));
            }
            
            return Optional.empty();
        }

        /**
         * The user captured here is the one recorded on the event, while the issue lookups inside
         * the runnable use the Structure user at the time it runs.
         */
        private StructureRunnable buildAddRunnable(EffectContext context){
            ApplicationUser user = StructureAuth.getUser();
            return () -> {
                IssueResult issueResult = issueService.getIssue(StructureAuth.getUser(), addKey);
                if (!issueResult.isValid()) {
                    context.block(i18n.getText("raven.structure.extenders.xray.action.no-access"));
                    return;
                }
                MutableIssue targetIssue = issueResult.getIssue();
                // test is moved from a test plan or main row (issue or folder)
                testKeys.forEach(testKey -> this.addTestByType(context, targetIssue, testKey));
                
                // One issue-updated event is published for the target after all tests are
                // processed, even when some of them were blocked or yielded.
                IssueEvent issueEvent = new IssueEvent(targetIssue, null, user, EventType.ISSUE_UPDATED_ID);
                eventPublisher.publish(issueEvent);
            };
        }
        
        /**
         * Routes each test by the target's type, and the first matching branch wins. Execution
         * targets are checked before test sets, plans and pre-conditions, and a target of any
         * other type is left unchanged.
         */
        private void addTestByType(EffectContext context, Issue targetIssue, String testKey){
            IssueResult issueResult = issueService.getIssue(StructureAuth.getUser(), testKey);
            if (!issueResult.isValid()) {
                context.block(i18n.getText("raven.structure.extenders.xray.action.no-access"));
                return;
            }
            MutableIssue testIssue = issueResult.getIssue();

            // isExecutionIssue covers both kinds of execution here; addTestToExecution then picks
            // the already-exists message that matches the kind.
            if(issueTypeService.isExecutionIssue(targetIssue)){
                addTestToExecution(context, targetIssue, testIssue, testKey);
            } else if(issueTypeService.isTestSet(targetIssue)){
                addTestToTestSet(context, targetIssue, testIssue, testKey);
            } else if(issueTypeService.isTestPlan(targetIssue)){
                addTestToTestPlan(context, targetIssue, testIssue, testKey);
            } else if(issueTypeService.isPreCondition(targetIssue)){
                addPreCondition(context, targetIssue, testIssue);
            }
        }

        /**
         * An existing run blocks the add unless the move came from a test set. No edit permission,
         * an archived test or an archived execution each yield instead of blocking. Otherwise a
         * test run is created and the test is added to every test plan the execution is linked to.
         */
        private void addTestToExecution(EffectContext context, Issue targetIssue, Issue testIssue, String testKey){
            TestRun testRun = testRunManager.findTestRun(targetIssue,testIssue);
            if(testRun != null && !fromTestSet){
                    if(issueTypeService.isTestExecution(targetIssue)){
                        context.block(i18n.getText("raven.structure.extenders.testexectest.action.already-exists", testKey,addKey));
                    } else {
                        context.block(i18n.getText("raven.structure.extenders.subtestexectest.action.already-exists", testKey, addKey));
                    }
                } else {
                    if (!permissionService.hasEditPermission(targetIssue)) {
                        context.yield(i18n.getText("common.error.issue.permission", targetIssue.getKey()));
                    } else if (archivableEntityFilter.isArchived(testIssue)) {
                        context.yield(i18n.getText("raven-archiving.create-test-run-failed-due-to-archived-test", testIssue.getKey()));
                    } else if (archivableEntityFilter.isArchived(targetIssue)) {
                        context.yield(i18n.getText("raven-archiving.create-test-run-failed-due-to-archived-test-execution", targetIssue.getKey()));
                    } else {
                        testRunManager.createTestRun(targetIssue,testIssue, StructureAuth.getUser());
                        List<Issue> testplans = issueLinkManager.getOutwardIssueLinks(targetIssue, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
                        // addTestToPlan requires the added issue to be a test, so an issue of
                        // another type fails this step with IllegalArgumentException.
                        testplans.forEach(testPlan -> addTestToPlan(testIssue,testPlan));
                    }
                }
        }
        
        private void addTestToTestSet(EffectContext context, Issue targetIssue, Issue testIssue, String testKey){
            // An existing TESTSET_TEST link blocks the add unless the move came from a test set;
            // edit permission on the set is checked only after that.
            if(issueLinkManager.getIssueLink(targetIssue, testIssue, RavenIssueLinkType.TESTSET_TEST) != null && !fromTestSet){
                context.block(i18n.getText("raven.structure.extenders.testsettest.action.already-exists", testKey,addKey));
            } else {
                if (!permissionService.hasEditPermission(targetIssue)) {
                    context.block(i18n.getText("common.error.issue.permission", targetIssue.getKey()));
                } else {
                    issueLinkManager.createIssueLink(targetIssue, testIssue, RavenIssueLinkType.TESTSET_TEST);
                }
            }
        }
        
        /**
         * Edit permission is checked on the test, not on the pre-condition, because the link
         * belongs to the test's current version. A duplicate link for that version always blocks,
         * whatever fromTestSet holds.
         */
        private void addPreCondition(EffectContext context, Issue targetIssue, Issue testIssue){
            if (!permissionService.hasEditPermission(testIssue)) {
                context.block(i18n.getText("common.error.issue.permission", testIssue.getKey()));
            } else {
                // The current version is read once and used for both the lookup and the create, so
                // both act on the same version.
                Integer testVersion = testVersionManager.getCurrentVersion(testIssue.getId());
                TestPreCondLink preconditionLink = issueLinkManager.getTestPreCondIssueLink(testIssue, testVersion, targetIssue);
                if(preconditionLink==null){
                    issueLinkManager.createTestPreCondLink(testIssue, testVersion, targetIssue);
                } else {
                    context.block(i18n.getText("raven.structure.extenders.preconditiontest.action.already-exists", testIssue.getKey(),addKey));
                }
            }            
        }
                
        /**
         * A managed execution gets an execution-to-plan link, and, when synchronizing, the plan
         * also gets every test of that execution; both issues must be editable. Any other issue
         * goes the test path, which needs test-plan management, and an existing link blocks unless
         * the move came from a test set.
         */
        private void addTestToTestPlan(EffectContext context, Issue targetIssue, Issue testIssue, String testKey){
            if (issueTypeService.isExecutionIssue(testIssue) && this.manageTestExecutions) {
                if (!permissionService.hasEditPermission(testIssue)) {
                    context.block(i18n.getText("common.error.issue.permission", testIssue.getKey()));
                } else if (!permissionService.hasEditPermission(targetIssue)) {
                    context.block(i18n.getText("common.error.issue.permission", targetIssue.getKey()));
                } else{
                    // The link goes outward from the execution to the plan, the reverse of the
                    // plan-to-test direction used for tests.
                    issueLinkManager.createIssueLink(testIssue,targetIssue, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
                    if(synchronizeExecutions){
                        addExecutionTestsToPlan(testIssue,targetIssue);
                    }
                }
            } else {
                if (!this.manageTestPlansTests) {
                    //If test is being dragged to a test plan but the test plan test management is NOT enabled
                    context.block(i18n.getText("raven.structure.extenders.xray.action.testplantests.notenabled"));
                } else {
                    if(issueLinkManager.getIssueLink(targetIssue, testIssue, RavenIssueLinkType.TESTPLAN_TEST) != null && !fromTestSet){
                        context.block(i18n.getText("raven.structure.extenders.testplantest.action.already-exists", testKey,addKey));
                    } else {
                        try{
                            if (!permissionService.hasEditPermission(targetIssue)) {
                                context.block(i18n.getText("common.error.issue.permission", targetIssue.getKey()));
                            }  else {
                                // Test links go through testPlanLinkCreator rather than the link
                                // manager directly, and this is the only call here that can throw
                                // LinkCreationException.
                                testPlanLinkCreator.addTestsToPlan(targetIssue, Collections.singletonList(testIssue));
                            }
                        } catch(LinkCreationException ex){
                            LOG.error( "An error occurred when trying to add tests to a test plan",ex);
                            // The checked exception is logged and rethrown as
                            // XrayStructureException; since the method declares no exceptions,
                            // that type must be unchecked.
                            throw new XrayStructureException(ex.getMessage());
                        }                
                    }
                }      
            }
        }

        private StructureRunnable buildRemoveRunnable(EffectContext context){
            ApplicationUser user = StructureAuth.getUser();
            return () -> {
                // remove does not check the originating test plan
                IssueResult issueResult = issueService.getIssue(StructureAuth.getUser(), removeKey);
                if (!issueResult.isValid()) {
                    context.block(i18n.getText("raven.structure.extenders.xray.action.no-access"));
                    return;
                }
                // One issue-updated event is published for the source after all tests are
                // processed, as in the add runnable.
                MutableIssue targetIssue = issueResult.getIssue();
                testKeys.forEach(testKey -> removeTestByType(context, targetIssue, testKey));
                IssueEvent issueEvent = new IssueEvent(targetIssue, null, user, EventType.ISSUE_UPDATED_ID);
                eventPublisher.publish(issueEvent);
            };
        }
                
        /**
         * The issue whose edit permission is checked is the test for pre-condition sources and the
         * source itself otherwise, matching the issue that holds the link or test run.
         */
        private void removeTestByType(EffectContext context, Issue targetIssue, String testKey){
            IssueResult issueResult = issueService.getIssue(StructureAuth.getUser(), testKey);
            if (!issueResult.isValid()) {
                context.block(i18n.getText("raven.structure.extenders.xray.action.no-access"));
                return;
            }
            Issue testIssue = issueResult.getIssue();

            Issue editedIssue = issueTypeService.isPreCondition(targetIssue) ? testIssue : targetIssue;
            if (!permissionService.hasEditPermission(editedIssue)) {
                context.block(i18n.getText("common.error.issue.permission", editedIssue.getKey()));
                return;
            }

            // Test executions delete the run and, when synchronizing, then check each linked plan.
            // The deletion comes first so that the removed run no longer counts when deciding
            // whether a plan still uses the test.
            if(issueTypeService.isTestExecution(targetIssue)){
                testRunManager.deleteTestRun(targetIssue,testIssue);
                if(synchronizeExecutions){
                    List<Issue> testplans = issueLinkManager.getOutwardIssueLinks(targetIssue, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
                    testplans.forEach(testPlan -> removeTestFromPlanIfUnused(testIssue,testPlan));
                }
            } else if (issueTypeService.isSubTaskTestExecution(targetIssue)){
                // Sub-task test executions delete the run only and never change plan links.
                testRunManager.deleteTestRun(targetIssue, testIssue);
            } else if(issueTypeService.isTestSet(targetIssue)){
                issueLinkManager.deleteIssueLink(targetIssue, testIssue, RavenIssueLinkType.TESTSET_TEST);
            } else if(issueTypeService.isTestPlan(targetIssue)){
                // Removing an execution from a plan also edits the execution, so edit permission
                // on it is checked as well.
                if (issueTypeService.isExecutionIssue(testIssue) && !permissionService.hasEditPermission(testIssue)) {
                    context.block(i18n.getText("common.error.issue.permission", testIssue.getKey()));
                    return;
                }
                removeFromTestPlan(testIssue, targetIssue);
            }else if(issueTypeService.isPreCondition(targetIssue)){
                // Only the link for the test's current version is deleted; a link made for another
                // version is kept.
                Integer version=testVersionManager.getCurrentVersion(testIssue.getId());
                issueLinkManager.deletePreCondIssueLink(testIssue.getId(),version, targetIssue);
            }
        }

        /**
         * Executions are linked execution-to-plan and tests plan-to-test, so each kind is unlinked
         * with its own argument order; tests shared with the plan are pruned only when
         * synchronizing.
         */
        private void removeFromTestPlan(Issue testIssue, Issue testPlan){
            if (issueTypeService.isTestExecution(testIssue) || issueTypeService.isSubTaskTestExecution(testIssue)) {// test execution
                issueLinkManager.deleteIssueLink(testIssue, testPlan, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
                if (synchronizeExecutions) {
                    removeExecutionTestsFromPlan(testIssue, testPlan);
                }
            } else {
                // test
                issueLinkManager.deleteIssueLink(testPlan, testIssue, RavenIssueLinkType.TESTPLAN_TEST);
            }  
        }

        /**
         * Adds TESTPLAN_TEST links from the plan to every test MutualTestPlansUtil.getTests
         * returns for the execution. Dynamic plans are skipped, and a wrong issue type fails with
         * IllegalArgumentException before any link is written.
         */
        private void addExecutionTestsToPlan(Issue testExecution, Issue testPlan) {
            Preconditions.checkArgument(issueTypeService.isTestPlan(testPlan), "Issue argument is not a Test Plan");
            Preconditions.checkArgument(issueTypeService.isTestExecution(testExecution) || issueTypeService.isSubTaskTestExecution(testExecution),
                                        "Issue Argument is not a Test Execution nor a Sub Test Execution");
            if(dynamicTestPlanService.isDynamicTestPlan(testPlan.getId())){
                return;
            } else {
                issueLinkManager.createIssueLinks(testPlan,
                        MutualTestPlansUtil.getTests(ao, issueManager, Collections.singleton(testExecution)),
                        RavenIssueLinkType.TESTPLAN_TEST);
            }
        }

        /**
         * Dynamic plans are skipped, and the link is created only when it is missing, so calling
         * this repeatedly for the same plan and test leaves a single link.
         */
        private void addTestToPlan(Issue testIssue, Issue testPlan){
            Preconditions.checkArgument(issueTypeService.isTestPlan(testPlan), "Issue argument is not a Test Plan");
            Preconditions.checkArgument(issueTypeService.isTest(testIssue), "Issue argument is not a Test");
            if(dynamicTestPlanService.isDynamicTestPlan(testPlan.getId())){
                return;
            } else {
                if(issueLinkManager.getIssueLink(testPlan, testIssue, RavenIssueLinkType.TESTPLAN_TEST) == null) {
                    issueLinkManager.createIssueLink(testPlan, testIssue, RavenIssueLinkType.TESTPLAN_TEST);
                }
            }
        }

        /**
         * Bulk-deletes the plan's TESTPLAN_TEST links to the tests shared by this plan and
         * execution for which findExecutionsForTest returns an empty list. removeFromTestPlan
         * deletes the execution's own plan link before calling this. Example: for shared tests T1
         * and T2, if findExecutionsForTest finds an execution only for T2, only T1's link is
         * deleted.
         */
        private void removeExecutionTestsFromPlan(Issue testExecution, Issue testPlan) {
            Preconditions.checkArgument(issueTypeService.isTestExecution(testExecution) || issueTypeService.isSubTaskTestExecution(testExecution),
                    "Issue Argument is not a Test Execution nor a Sub Test Execution");
            Preconditions.checkArgument(issueTypeService.isTestPlan(testPlan), "Issue Argument is not a Test Plan");
            List<Issue> testsToRemove = MutualTestPlansUtil.getTestsFromTestPlanAndTestExec(ao, issueManager, testExecution.getId(), testPlan.getId())
                    .stream().filter(test -> findExecutionsForTest(test, testPlan).isEmpty()).collect(Collectors.toList());
            issueLinkManager.bulkDeleteOutwardIssueLinks(testPlan,
                    testsToRemove.stream()
                    .map(Issue::getId)
                    .collect(Collectors.toList()),
                    RavenIssueLinkType.TESTPLAN_TEST);
        }

        /**
         * Wraps getTestExecutions for a single test, limited to the given plan's id.
         */
        private List<Issue> findExecutionsForTest(Issue test, Issue planIssue) {
            return MutualTestPlansUtil.getTestExecutions(
                    ao, 
                    issueManager, 
                    Collections.singleton(test), 
                    planIssue.getId());
        }

        /**
         * Returns early when the plan has no link to the test. Otherwise the link is deleted only
         * when getTestExecutions finds no execution of the plan for the test, so a test still used
         * by another execution of the plan keeps its link.
         */
        private void removeTestFromPlanIfUnused(Issue testIssue, Issue testPlan) {
            Preconditions.checkArgument(issueTypeService.isTestPlan(testPlan), "The Issue argument is not a Test Plan");
            Preconditions.checkArgument(issueTypeService.isTest(testIssue), "The Issue argument is not a Test");
            if (issueLinkManager.getIssueLink(testPlan, testIssue, RavenIssueLinkType.TESTPLAN_TEST) == null) {
                return;
            }
            if (MutualTestPlansUtil.getTestExecutions(ao, issueManager, Collections.singleton(testIssue), testPlan.getId()).isEmpty()) {
                issueLinkManager.deleteIssueLink(testPlan, testIssue, RavenIssueLinkType.TESTPLAN_TEST);
            }
        }
    }
}
