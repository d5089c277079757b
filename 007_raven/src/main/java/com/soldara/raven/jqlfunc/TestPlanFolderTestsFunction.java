/*
 * Resolves the JQL function testPlanFolderTests into the ids of test issues in a test plan's
 * repository. The results can be narrowed to one folder, and then to tests whose run status in a
 * given environment is in a requested list. validate checks the arguments against the plan, its
 * folder, its saved filter, the flatten flag, the statuses and the environment label. getValues
 * repeats the key and filter checks and collects leaves from the test repository manager. For the
 * five-argument form only, it builds one test plan scope and passes each test through coverage and
 * status calculation. validate builds its error text from the descriptor stored by init.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.jqlfunc.helper.TestRunStatusHelper;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestPlanScope;
import com.soldara.raven.service.TestCoverageService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestStatusCalculator;
import com.soldara.raven.service.impl.StatusBundleContextResolver;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.JQLUtils;
import com.soldara.raven.util.UserUtil;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPlanFolderTestsFunction implements JqlFunction {

    private static final Logger LOG = LoggerFactory.getLogger(TestPlanFolderTestsFunction.class);
    private static final String FUNCTION_NAME = "testPlanFolderTests";
    private static final int MIN_ARGUMENT_COUNT = 2;
    private static final int MAX_ARGUMENT_COUNT = 5;
    /**
     * Four arguments are rejected because status (index 3) and environment (index 4) must be given
     * together, so the valid counts are 2, 3 and 5.
     */
    private static final int EXCLUDED_ARGUMENT_COUNT = MAX_ARGUMENT_COUNT - 1;
    /**
     * Positions in the argument list, in order: plan key, folder path, flatten flag, status list,
     * environment.
     */
    private static final int TEST_PLAN_KEY_INDEX = 0;
    private static final int FOLDER_PATH_INDEX = 1;
    private static final int FLATTEN_INDEX = 2;
    private static final int STATUS_INDEX = 3;
    private static final int ENVIRONMENT_INDEX = 4;

    /**
     * Set once by init and read by validate to build localised error text; volatile so a value
     * written on one thread is seen by the threads that run validation.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;
    private final IssueManager issueManager;
    private final TestRepositoryManager testRepositoryManager;
    private final LabelManager labelManager;
    private final TestExecutionScopeFactory testExecutionScopeFactory;
    private final TestStatusCalculator testStatusCalculator;
    private final TestCoverageService testCoverageService;
    private final StatusBundleContextResolver statusBundleContextResolver;
    private final TestRunStatusHelper testRunStatusHelper;
    private final DynamicTestPlanService dynamicTestPlanService;

    public TestPlanFolderTestsFunction(IssueManager issueManager, TestRepositoryManager testRepositoryManager,
                                       LabelManager labelManager,
                                       TestExecutionScopeFactory testExecutionScopeFactory,
                                       TestStatusCalculator testStatusCalculator,
                                       TestCoverageService testCoverageService,
                                       StatusBundleContextResolver statusBundleContextResolver,
                                       TestRunStatusHelper testRunStatusHelper,
                                       DynamicTestPlanService dynamicTestPlanService) {
        
        this.issueManager = issueManager;
        this.testRepositoryManager = testRepositoryManager;
        this.labelManager = labelManager;
        this.testExecutionScopeFactory = testExecutionScopeFactory;
        this.testStatusCalculator = testStatusCalculator;
        this.testCoverageService = testCoverageService;
        this.statusBundleContextResolver = statusBundleContextResolver;
        this.testRunStatusHelper = testRunStatusHelper;
        this.dynamicTestPlanService = dynamicTestPlanService;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Nonnull
    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return MIN_ARGUMENT_COUNT;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext,
                                        @Nonnull FunctionOperand functionOperand,
                                        @Nonnull TerminalClause terminalClause) {
        List<String> args = functionOperand.getArgs();
        int argumentCount = args.size();
        // The count is rechecked because getValues reports nothing and returns an empty list
        // instead; for example three arguments pass while four return no matches.
        if (!isValidArgumentCount(argumentCount)) {
            LOG.debug("Invalid number of arguments {}", argumentCount);
            return Collections.emptyList();
        }

        // The key is trimmed before lookup, so spaces around the argument do not stop the plan
        // from being found.
        String testPlanKey = StringUtils.trim(args.get(TEST_PLAN_KEY_INDEX));
        Issue testPlanIssue = issueManager.getIssueObject(testPlanKey);
        if (testPlanIssue == null) {
            LOG.debug("Invalid test plan key {}", testPlanKey);
            return Collections.emptyList();
        }
        long testPlanId = testPlanIssue.getId();

        // A plan whose filter is reported inaccessible yields nothing, the same case validate
        // reports as a private saved filter.
        if (!dynamicTestPlanService.isFilterAccessible(testPlanIssue)) {
            LOG.debug("Test plan configured with private filter {}", testPlanKey);
            return Collections.emptyList();
        }

        // Only each leaf's test id is kept; these ids become the query literals.
        List<Long> leafIds = getLeavesForTestPlanFilter(args, testPlanId)
                .stream()
                .map(Leaf::getTestId)
                .collect(Collectors.toList());

        // EXCLUDED_ARGUMENT_COUNT - 1 is 3, so the two- and three-argument forms return every leaf
        // id unfiltered; four arguments were rejected above, so only the five-argument form
        // reaches the status filter.
        if (argumentCount <= EXCLUDED_ARGUMENT_COUNT - 1) {
            LOG.debug("Running without status by test environment filter: {}", leafIds.size());
            return leafIds.stream()
                    .map(id -> new QueryLiteral(functionOperand, id))
                    .collect(Collectors.toList());
        }

        LOG.debug("Running with status by test environment filter.");
        return filterLeafIdsByStatus(leafIds, testPlanIssue, args.get(STATUS_INDEX), args.get(ENVIRONMENT_INDEX))
                .stream()
                .map(id -> new QueryLiteral(functionOperand, id))
                .collect(Collectors.toList());
    }

    /**
     * A blank folder path means the whole plan and ignores any flatten flag; otherwise the flag
     * picks one of the two folder queries, and a path that names no folder gives an empty list.
     */
    private List<Leaf> getLeavesForTestPlanFilter(List<String> args, long testPlanId) {
        if (isSecondArgumentBlank(args)) {
            return getLeavesByTestPlan(testPlanId);
        }

        boolean flatten = hasFlattenFlag(args);
        String folderPath = args.get(FOLDER_PATH_INDEX);
        return flatten 
                ? getLeavesFlattened(testPlanId, folderPath) 
                : getLeavesInFolder(testPlanId, folderPath);
    }

    /**
     * Keeps the ids whose computed run status is in the parsed list. An unparseable status string
     * returns an empty list rather than an error, because getValues has no way to report messages.
     */
    private List<Long> filterLeafIdsByStatus(
            List<Long> leafIds,
            Issue testPlanIssue,
            String statusArg,
            String environmentArg) {

        List<TestRunStatus> statuses;
        try {
            statuses = testRunStatusHelper.parseStatuses(statusArg);
        } catch (IllegalArgumentException e) {
            LOG.debug("Invalid test run status {}", statusArg);
            return Collections.emptyList();
        }

        // The literal text __NULL__ and blank text both mean no environment, so either one builds
        // the scope with TestEnvironment.empty().
        TestEnvironment environment = "__NULL__".equals(environmentArg) || isBlankText(environmentArg) 
                ? TestEnvironment.empty() 
                : TestEnvironment.of(environmentArg);

        // One scope is built for the plan and environment and shared by every leaf check below,
        // rather than rebuilt per test.
        TestPlanScope scope = testExecutionScopeFactory.createTestPlanScope(testPlanIssue, environment);

        return leafIds.stream()
                .filter(id -> matchesStatusInScope(id, scope, statuses))
                .collect(Collectors.toList());
    }

    /**
     * A leaf matches only if its issue exists, the coverage service places it in the scope, and
     * the status resolved from its calculated bundle is in the requested list; any failed step
     * returns false.
     */
    private boolean matchesStatusInScope(long leafId, RequirementScope scope, List<TestRunStatus> statuses) {
        MutableIssue testIssue = issueManager.getIssueObject(leafId);
        if (testIssue == null) {
            return false;
        }

        if (!testCoverageService.isTestInScope(testIssue, scope)) {
            return false;
        }

        // No requirement is passed, so the bundle is calculated for the test alone within the plan
        // scope; the resolver then reduces it to one status using the scope's context.
        Optional bundle = testStatusCalculator.calculateForRequirement(null, testIssue, scope);
        TestRunStatus actualStatus = statusBundleContextResolver.resolveTestRunStatusWith(bundle, scope.getContext());

        // With an empty status list nothing matches, so the query returns no tests.
        return statuses.contains(actualStatus);
    }

    @Override
    public void init(@Nonnull JqlFunctionModuleDescriptor jqlFunctionModuleDescriptor) {
        this.moduleDescriptor = jqlFunctionModuleDescriptor;
    }

    @Override
    public boolean isList() {
        return true;
    }

    /**
     * Checks run in argument order and stop at the first error, and each optional argument is
     * checked only when present; a two-argument call succeeds once the plan, folder and filter
     * checks pass.
     */
    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser searcher,
                               @Nonnull FunctionOperand functionOperand,
                               @Nonnull TerminalClause terminalClause) {

        List<String> args = functionOperand.getArgs();
        int argumentCount = args.size();
        if (!isValidArgumentCount(argumentCount)) {
            return JQLUtils.createError(
                    moduleDescriptor.getI18nBean().getText(
                            "jqlfunc.testrepository.testplan.bad-num-arguments", functionOperand.getName()));
        }

        Optional<Issue> testPlanIssue = findTestPlan(args.get(TEST_PLAN_KEY_INDEX));
        // For a non-blank path, validation requires a folder to exist under the plan; getValues
        // instead just returns an empty list for an unknown folder.
        if (!testPlanIssue.isPresent() || !isFolderPathValid(testPlanIssue.get(), argumentCount > 1 ? args.get(FOLDER_PATH_INDEX): "")) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean()
                .getText("jqlfunc.testrepository.testplan.invalid-key-path"));
        }

        if (!dynamicTestPlanService.isFilterAccessible(testPlanIssue.get())) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean()
                .getText("jqlfunc.testrepository.testplan.private-saved-filter"));
        }
            
        if (argumentCount <= FLATTEN_INDEX) {
            return JQLUtils.successMessage();
        }
        // The flatten text must pass the project's own boolean check here, while getValues
        // converts it with the Commons Lang toBoolean.
        if (!com.soldara.raven.util.BooleanUtils.isValidBoolean(args.get(FLATTEN_INDEX))) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean().getText(
                "jqlfunc.testrepository.testplan.invalid-flatten"));
        }
        if (argumentCount <= STATUS_INDEX) {
            return JQLUtils.successMessage();
        }
        // A status list that parses to no statuses is rejected here.
        if (!isValidTestRunStatus(args.get(STATUS_INDEX))) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean().getText(
                "jqlfunc.testrepository.testplan.invalid-testrunstatus"));
        }

        // Reached only with five arguments: four were rejected above, and three returned earlier.
        return validateEnvironment(args.get(ENVIRONMENT_INDEX));
    }

    /**
     * With MIN 2, MAX 5 and excluded 4, the counts 2, 3 and 5 are accepted, while 1, 4 and 6 fail.
     */
    private boolean isValidArgumentCount(int argumentCount) {
        return argumentCount >= MIN_ARGUMENT_COUNT && argumentCount <= MAX_ARGUMENT_COUNT && argumentCount != EXCLUDED_ARGUMENT_COUNT;
    }

    private Optional<Issue> findTestPlan(String testPlanKey) {
        if (StringUtils.isBlank(testPlanKey)) {
            LOG.debug("Empty test plan key");
            return Optional.empty();
        }

        MutableIssue testPlanIssue = issueManager.getIssueObject(testPlanKey);
        if (testPlanIssue == null) {
            LOG.debug("Invalid test plan key: {}", testPlanKey);
            return Optional.empty();
        }

        return Optional.of(testPlanIssue);
    }

    /**
     * A blank path is valid and stands for the whole plan; otherwise the folder must be found
     * under this plan's id.
     */
    private boolean isFolderPathValid(Issue testPlanIssue, String folderPath) {
        if (StringUtils.isBlank(folderPath)) {
            return true;
        }
        return testPlanIssue != null && testRepositoryManager.findFolder(folderPath, testPlanIssue.getId()).isPresent();
    }

    /**
     * Valid only when parsing succeeds and yields at least one status.
     */
    private boolean isValidTestRunStatus(String rawStatus) {
        try {
            return CollectionUtils.isNotEmpty(testRunStatusHelper.parseStatuses(rawStatus));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Uses the same __NULL__-or-blank rule as filterLeafIdsByStatus, so validation and execution
     * agree on what means no environment. Any other text must be an existing label of the test
     * environments custom field, and a missing field is logged and reported as its own error.
     */
    private MessageSet validateEnvironment(String environment) {
        if ("__NULL__".equals(environment) || isBlankText(environment)) {
            return JQLUtils.successMessage();
        }

        CustomField environmentField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
        if (environmentField == null) {
            LOG.error("Failed to get environment custom field");
            return JQLUtils.createError(moduleDescriptor.getI18nBean().getText(
                    "jqlfunc.testrepository.testplan.no-environment-field"));
        }

        return hasEnvironmentLabel(environment, environmentField.getIdAsLong())
                ? JQLUtils.successMessage()
                : JQLUtils.createError(moduleDescriptor.getI18nBean().getText(
                        "jqlfunc.testrepository.testplan.invalid-environment"));
    }

    /**
     * Asks the label manager for suggestions for the logged-in user, with this text and no issue,
     * then requires an exact, case-sensitive match, so a suggestion that merely resembles the text
     * does not count.
     */
    private boolean hasEnvironmentLabel(String environment, long environmentFieldId) {
        ApplicationUser user = UserUtil.getLoggedInUser();
        final Set<String> environments = labelManager.getSuggestedLabels(user, null, environmentFieldId, environment);
        return environments.stream().anyMatch(e -> e.equals(environment));
    }

    private boolean isBlankText(String value) {
        return StringUtils.isBlank(value);
    }

    private boolean isSecondArgumentBlank(List<String> args) {
        return StringUtils.isBlank(args.get(FOLDER_PATH_INDEX));
    }

    // Returns true if the flatten flag parameter is true and false otherwise
    private boolean hasFlattenFlag(List<String> args) {
        int argumentCount = args.size();
        // Needs at least three arguments. Commons Lang toBoolean accepts words such as true, yes
        // and on in any case, so "yes" flattens while "false", "maybe" or a missing flag do not.
        return (argumentCount >= FLATTEN_INDEX + 1) && BooleanUtils.toBoolean(args.get(FLATTEN_INDEX));
    }

    private List<Leaf> getLeavesByTestPlan(long testPlanId) {
        return testRepositoryManager.getTestPlanLeaves(testPlanId);
    }

    /**
     * Reads the leaves of the folder found for the path; an unknown path gives an empty list
     * rather than an error.
     */
    private List<Leaf> getLeavesInFolder(long testPlanId, String folderPath) {
        return testRepositoryManager.findFolder(folderPath, testPlanId)
                .map(fb -> testRepositoryManager.getFolderLeaves(fb.getId()))
                .orElse(Collections.emptyList());
    }

    /**
     * Same folder lookup as getLeavesInFolder, but reads leaves through getFolderLeavesById; this
     * is the branch used when the flatten flag is set.
     */
    private List<Leaf> getLeavesFlattened(long testPlanId, String folderPath) {
        return testRepositoryManager.findFolder(folderPath, testPlanId)
                .map(fb -> testRepositoryManager.getFolderLeavesById(fb.getId()))
                .orElse(Collections.emptyList());
    }
}
