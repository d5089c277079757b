/*
 * Imports exported test run rows into Jira, one row per handleEntity call, by creating a TestRun
 * that links a test execution issue to a test issue. Each row is checked, its issue IDs are turned
 * into keys, and the exported run ID is mapped to the new run ID under the static keys below,
 * which the other test run importers read with findMapping. Rank triples and the keys of handled
 * executions build up across rows and are only handed to addRankMappings in endTable. endTable
 * then resets that state and the count, so it must follow the last row of the table. updateRank
 * and getIssueKeysForTestRuns override parent hooks that read the runs of an execution and set a
 * run's rank.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.archiving.services.RavenEntityArchiver;
import com.soldara.raven.imports.project.KeyToKeyRankMapper;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.util.ClassUtil;
import com.soldara.raven.util.UserUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestRun.class)
@RavenComponent
public class TestRunImport extends AbstractIssueEntityImport {

    private static final Logger LOG = LoggerFactory.getLogger(TestRunImport.class);

    private final TestRunManager testRunManager;
    private final TestRunRepository testRunRepository;
    private final IssueManager issueManager;
    private final I18nHelper i18nHelper;
    private final RavenIssueTypeService issueTypeService;
    private final RavenEntityArchiver entityArchiver;

    /**
     * Collects execution key, test key and rank for each accepted row; it is replaced in endTable
     * so the next table starts empty.
     */
    private KeyToKeyRankMapper keyToKeyRankMapper = new KeyToKeyRankMapper();
    /**
     * Keys of executions for which a run was actually created; passed with the ranks to
     * addRankMappings.
     */
    private Set<String> handledIssueKeys = new HashSet<>();

    /**
     * Number of runs saved by createTestRun since the last endTable; reported and then zeroed
     * there.
     */
    private final AtomicLong importedCount = new AtomicLong();

    /**
     * Each key is built from the TestRun table name and names its own mapping space.
     * newTestRunMapperKey holds only runs created here, testRunMapperKey also holds runs that
     * already existed, and oldMementoMapperKey maps an exported memento ID to the new run ID.
     */
    static final String newTestRunMapperKey =
            "com.soldara.plugins.xray"
                    + TableNameSingleton.getInstance().getTableName(TestRun.class)
                    + "-new-test-run";
    static final String testRunMapperKey =
            "com.soldara.plugins.xray"
                    + TableNameSingleton.getInstance().getTableName(TestRun.class)
                    + "-test-run";
    static final String oldMementoMapperKey =
            "com.soldara.plugins.xray"
                    + TableNameSingleton.getInstance().getTableName(TestRun.class)
                    + "-new-tr-old-test-memento";

    public TestRunImport(TestRunManager testRunManager, TestRunRepository testRunRepository,
                         IssueManager issueManager, I18nHelper i18nHelper, RavenIssueTypeService issueTypeService,
                         RavenEntityArchiver entityArchiver) {
        super(TestRun.class, issueManager);
        this.testRunManager = testRunManager;
        this.testRunRepository = testRunRepository;
        this.issueManager = issueManager;
        this.i18nHelper = i18nHelper;
        this.issueTypeService = issueTypeService;
        this.entityArchiver = entityArchiver;
    }

    public void handleEntity(String entityName, Map<String, Object> values) {
        if (!this.handlesEntity(entityName)) {
            return;
        }

        // safeCast gives empty when a column is missing or not a Long, so such values become null
        // here.
        Long id = ClassUtil.safeCast(values.get("ID"), Long.class).orElse(null);
        Long rank = ClassUtil.safeCast(values.get("RANK"), Long.class).orElse(null);
        Long testExecId = ClassUtil.safeCast(values.get("TEST_EXEC_ISSUE"), Long.class).orElse(null);
        Long testIssueId = ClassUtil.safeCast(values.get("TEST_ISSUE_ID"), Long.class).orElse(null);
        Long testMementoId = ClassUtil.safeCast(values.get("TEST_MEMENTO_ID"), Long.class).orElse(null);

        Optional<Long> timeTrackingId = ClassUtil.safeCast(values.get("TIME_TRACKING_ID"), Long.class);

        // The memento ID is left out of this check because it is optional; rows without it are
        // still imported.
        if (id == null || rank == null || testExecId == null || testIssueId == null) {
            LOG.error("Incorrect entry: {}, {}, {}, {}, {}", id, rank, testExecId, testIssueId, testMementoId);
            return;
        }

        String testExecKey = issueKeyResolver.getIssueKeyForId(testExecId.toString());
        String testKey = issueKeyResolver.getIssueKeyForId(testIssueId.toString());

        // These two mappings are written before any validity check, so they exist even for rows
        // that later create no run.
        addMapping(TTWorklogImport.timeTrackingTestExecMapperName, id, testExecId);
        timeTrackingId.ifPresent(
                trackingId -> addMapping(TimeTrackingImport.timeTrackingMapperName, trackingId, id)
        );

        // The rank is kept when the execution ID passes isTestExecutionId or when the execution
        // issue was imported in this run; otherwise the row gives no rank.
        if (isTestExecutionId(testExecId)) {
            LOG.debug("[Jira-Target dependency] Adding to keyToKeyRankMapper the Test Exec - Test (TestRun) Link"
                    + " between the issues {} - {}", testExecKey, testKey);
            keyToKeyRankMapper.add(testExecKey, testKey, rank.intValue());
        } else if (importedIssueCache.containsIssue(testExecId.toString())) {
            keyToKeyRankMapper.add(testExecKey, testKey, rank.intValue());
        }

        // getIssueObject returns null for an unknown key, and isLinkInvalid treats a null issue as
        // a reason to skip.
        MutableIssue testExecIssue = issueManager.getIssueObject(testExecKey);
        MutableIssue testIssue = issueManager.getIssueObject(testKey);

        if (isLinkInvalid(id, testExecId, testIssueId, testExecIssue, testIssue)) return;

        TestRun testRun = createTestRun(values, testExecIssue, testIssue);

        mapTestRun(id, testMementoId, testRun);

        // Added only after a run was created, so skipped rows leave no execution key for the rank
        // step.
        handledIssueKeys.add(testExecKey);
    }

    /**
     * Returns true to skip the row: an issue is missing, the types are wrong, the pair already has
     * a run and isTestRunMapped(id) holds, or neither issue came from this import. In the
     * existing-run case only testRunMapperKey points at that run, so later importers that read
     * newTestRunMapperKey ignore it.
     */
    private boolean isLinkInvalid(Long id, Long testExecId, Long testIssueId, Issue testExecIssue, Issue testIssue) {
        if (testExecIssue == null || testIssue == null) return true;
        if ((!issueTypeService.isTestExecution(testExecIssue) && !issueTypeService.isSubTaskTestExecution(testExecIssue)) || !issueTypeService.isTest(testIssue)) return true;

        TestRun run = testRunRepository.findByIssueIds(testExecIssue.getId(), testIssue.getId());
        if (run != null && isTestRunMapped(id)) {
            LOG.debug("[Jira-Target dependency] Adding to mapper Jira-Target Test Run: {}, {}",
                    testExecIssue.getKey(), testIssue.getKey());
            addMapping(testRunMapperKey, id, run.getID());
            return true;
        }

        return areIssuesUnmapped(testExecId, testIssueId);
    }

    /**
     * True only when both issues are missing from the cache. For example, an imported execution
     * with a test that already existed returns false, so a run is created.
     */
    private boolean areIssuesUnmapped(Long testExecId, Long testIssueId) {
        return !importedIssueCache.containsIssue(testExecId.toString())
                && !importedIssueCache.containsIssue(testIssueId.toString());
    }

    @NotNull
    private TestRun createTestRun(Map<String, Object> map, Issue testExecIssue, Issue testIssue) {
        String assignee = (String) map.get("ASSIGNEE");
        String comment = (String) map.get("COMMENT");
        Date createdDate = (Date) map.get("CREATED_DATE");
        Date finishDate = (Date) map.get("FINISH_DATE");
        Date startDate = (Date) map.get("START_DATE");
        Long status = (Long) map.get("STATUS");
        String user = (String) map.get("USER");
        // ARCHIVED defaults to "N" when the column is missing or not a String.
        String archived = ClassUtil.safeCast(map.get("ARCHIVED"), String.class).orElse("N");

        // The exported version ID is turned into the target ID through TestVersionImport's
        // mapping; if that mapping is missing, the version ID stays null.
        Integer testVersionId = ClassUtil.safeCast(map.get("TEST_VERSION_ID"), Long.class)
                .flatMap(testVersionKey -> findMapping(TestVersionImport.NEW_TEST_VERSION_KEY, testVersionKey))
                .map(Long::intValue)
                .orElse(null);

        String mappedUserKey = mapperProvider.getUserMapper().getMappedUserKey(user);
        // the export marks unassigned test runs with a sentinel value instead of a user
        boolean isUnassigned = "\u241eunassigned\u241e".equals(assignee);
        // An assignee user is looked up only for real names. The sentinel, a missing name or a
        // mapped key with no user all give null to createTestRunForVersion.
        Optional<ApplicationUser> assigneeUser = Optional.ofNullable(assignee)
                .filter(assigneeName -> !isUnassigned)
                .map(assigneeName -> mapperProvider.getUserMapper().getMappedUserKey(assigneeName))
                .flatMap(UserUtil::getUserByKey);

        // createTestRunForVersion returns a pair whose left element is the new run; the fields
        // below overwrite what it set.
        TestRun testRun = testRunManager
                .createTestRunForVersion(testExecIssue, testIssue, testVersionId, assigneeUser.orElse(null))
                .getLeft();
        // The sentinel is written back as the raw assignee so the unassigned marker survives the
        // import.
        if (isUnassigned) {
            testRun.setAssignee(assignee);
        }
        testRun.setComment(comment);
        // A missing created date keeps whatever value createTestRunForVersion gave the run.
        if (createdDate != null) {
            testRun.setCreatedDate(createdDate);
        }
        testRun.setFinishDate(finishDate);
        testRun.setStartDate(startDate);
        testRun.setStatus(status.intValue());

        testRun.setUser(mappedUserKey);
        testRun.setArchived(archived);
        testRun.setTestVersionId(testVersionId);
        // One save persists all the setters above, and the count is raised only after it.
        testRun.save();
        importedCount.incrementAndGet();

        // The archiver is called on the saved run so it sees the final archived flag and version.
        this.entityArchiver.enforceTestRunIntegrity(testExecIssue, testIssue, testRun);
        return testRun;
    }

    private void mapTestRun(Long id, Long testMementoId, TestRun testRun) {
        // The same new ID goes under both keys. TestRunResultImport reads only the first key,
        // while the requirement and validation importers read the second.
        addMapping(newTestRunMapperKey, id, testRun.getID());
        addMapping(testRunMapperKey, id, testRun.getID());
        if (testMementoId != null) {
            addMapping(oldMementoMapperKey, testMementoId, testRun.getID());
        }
    }

    /**
     * Flushes the ranks for this table, then clears the rank state and reports and resets the
     * count, so one table's data does not carry into the next.
     */
    @Override
    public void endTable(String entityName) {
        if (!this.handlesEntity(entityName)) {
            return;
        }

        addRankMappings(keyToKeyRankMapper, handledIssueKeys);
        keyToKeyRankMapper = new KeyToKeyRankMapper();
        handledIssueKeys = new HashSet<>();

        importResults.addResult(importedCount.get(), i18nHelper.getText("raven-import-results-test-runs"));
        importedCount.set(0);
    }

    /**
     * Maps each run of the execution to its test issue key; the set drops duplicate keys.
     */
    @Override
    Set<String> getIssueKeysForTestRuns(Issue issue) {
        return testRunRepository.findByTestExecId(issue.getId())
                .stream()
                .map(TestRun::getTestIssueId)
                .map(issueManager::getIssueObject)
                .map(Issue::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Sets the rank on the run found by execution and test ID; if no run exists it only logs an
     * error and changes nothing.
     */
    @Override
    void updateRank(int executionId, int testId, int rank) {
        Optional<TestRun> testRun = Optional.ofNullable(testRunRepository.findByExecutionAndTest(executionId, testId));

        if (testRun.isPresent()) {
            TestRun test = testRun.get();
            test.setRank(rank);
            test.save();
        } else {
            LOG.error("There is no TestRun for Test '{}' and Test Execution '{}'.", testId, executionId);
        }
    }
}
