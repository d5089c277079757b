/*
 * Imports manual test steps from a project backup one row at a time through handleEntity, then
 * reports totals in endTable. A row whose issue belongs to the imported project becomes a new step
 * on the mapped Jira issue. A row whose issue lies outside the project is matched against steps
 * that already exist on that issue, by index and mapped test version. Old-to-new step ids go under
 * three mapper keys that later importers read. Matches for outside tests wait in PendingEntry
 * objects until endTable can tell whether every existing step was matched; endTable also publishes
 * change events for issues that got new steps and clears all per-import state.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.event.ManualTestStepsChangeEvent;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.service.search.LuceneBulkPageSizes;
import com.soldara.raven.util.ClassUtil;
import com.soldara.raven.util.spliterators.StreamUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestStep.class)
@RavenComponent
public class TestStepImport extends AbstractEntityImport {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestStepImport.class);
    /**
     * Step matches gathered so far for each outside test, keyed by old issue id. Built with
     * compute, so the first row for an issue creates the entry and later rows add to it.
     */
    private Map<Long,PendingEntry> pendingEntries = new ConcurrentHashMap<>();
    /**
     * Used as a concurrent set of Jira issue ids that received new steps; key and value are always
     * equal. Read in batches by publishPendingChanges and cleared in endTable.
     */
    private Map<Long, Long> importedIssueIds = new ConcurrentHashMap<>();
    /**
     * Maps old step ids to steps created in this import only; TestStepResultImport checks this key
     * first.
     */
    static final String NEW_TEST_STEP_KEY = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TestStep.class)+ "-new-test-step";
    /**
     * Maps old step ids to created steps at once, and to matched outside steps only after endTable
     * finds their test complete.
     */
    static final String TEST_STEP_KEY = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TestStep.class)+ "-test-step";
    /**
     * Maps old step ids to every created step and to every outside step found on lookup, whether
     * or not its test turns out complete; the memento and result importers read this key.
     */
    static final String ALL_TEST_STEP_KEY = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TestStep.class)+ "-all-test-step";
    private final TestStepRepository testStepRepository;
    private final IssueManager issueManager;
    private final I18nHelper i18nHelper;
    private final EventPublisher eventPublisher;
    /**
     * Steps created since the last endTable, which reports the count and then resets it.
     */
    private final AtomicLong importedCount = new AtomicLong();

    public TestStepImport(TestStepRepository testStepRepository, final IssueManager issueManager, final I18nHelper i18nHelper, final EventPublisher eventPublisher) {
        super(TestStep.class);
        this.testStepRepository = testStepRepository;
        this.issueManager = issueManager;
        this.i18nHelper = i18nHelper;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void handleEntity(final String entityName, final Map<String, Object> attributeValues) {
        if (!handlesEntity(entityName)) {
            return;
        }

        String data = ClassUtil.safeCast(attributeValues.get("DATA"), String.class ).orElse(null );
        String expectedResult = ClassUtil.safeCast(attributeValues.get("EXPECTED_RESULT"), String.class ).orElse(null );
        Long id = ClassUtil.safeCast(attributeValues.get("ID"), Long.class ).orElse(null );
        Long index = ClassUtil.safeCast(attributeValues.get("INDEX"), Long.class ).orElse(null );
        Long issueId = ClassUtil.safeCast(attributeValues.get("ISSUE"), Long.class ).orElse(null );
        String step = ClassUtil.safeCast(attributeValues.get("STEP"), String.class ).orElse(null );
        Long testCallId = ClassUtil.safeCast(attributeValues.get("TEST_CALL_ID"), Long.class ).orElse(null );
        Long testVersionId = ClassUtil.safeCast(attributeValues.get("TEST_VERSION_ID"), Long.class ).orElse(null );

        // Data, expected result, step text and test call id may be null; only these four ids are
        // required to place the step.
        if (id==null || index==null || issueId==null || testVersionId==null) {
            LOGGER.error("Incorrect entry: {}, {}, {}, {}, {}, {}, {}, {}", data, expectedResult, id, index, issueId, step, testCallId, testVersionId);
            return;
        }

        String issueKey = backupSystemInformation.getIssueKeyForId(issueId.toString());
        Issue issue = issueManager.getIssueObject(issueKey);

        // Versions resolve through TestVersionImport's mapping, so the version table must be
        // processed first; rows whose version was not mapped stop here.
        Integer newTestVersionId = findMappedId(TestVersionImport.NEW_TEST_VERSION_KEY, testVersionId)
            .map(Long::intValue)
            .orElse(null);
        if (newTestVersionId == null) {
            LOGGER.error("Test version does not exist. Old test version id {}", testVersionId);
            return;
        }

        //process manual test from another project
        if (!backupProject.containsIssue(issueId.toString())) {
            // A call row on an outside test is re-created on the Jira issue whenever its test call
            // step id was mapped, whatever the reference check below decides.
            if (testCallId != null) {
                findMappedId(TestCallImport.testCallStepMapperName, testCallId)
                            .ifPresent(testCallStepId ->createStepForIssue(issue, step, data, expectedResult, index, testCallStepId, newTestVersionId));
            }
            if (isIssueReferenced(issueId)) {
                // Matches by Jira issue id, step index and new version id; the backup's own step
                // id plays no part in the lookup.
                TestStep testStep = testStepRepository.findStep(issue.getId(), index.intValue(), newTestVersionId.intValue());
                if (testStep != null) {
                    LOGGER.debug("[Jira-Target dependency] Adding to mapper Jira-Target Test Step at index {} of Test: {}" , index, issueKey);
                    // Records old step id to matched step id. Example: an outside test with 3
                    // steps on Jira, whose backup rows at indexes 1, 2 and 3 are all found, ends
                    // with 3 mapped of 3 expected and counts as complete.
                    pendingEntries.compute(issueId, (k,v) -> addEntry(v, issue, id, issueId, Long.valueOf(testStep.getID())));
                    putMapping(ALL_TEST_STEP_KEY, id, testStep.getID());
                } else {
                    // The -1 placeholder still counts toward the entry's mapped total, and this
                    // row gets nothing under ALL_TEST_STEP_KEY.
                    pendingEntries.compute(issueId, (k,v) -> addEntry(v, issue, id, issueId, -1L));
                    LOGGER.error("Step from Test issue '{}' with index '{}' not found", issue.getId(), index);
                }
            }

        } else {
            if(issue == null) {
                LOGGER.error("Issue {} is null", issueKey);
                return;
            }
            TestStep testStep;
            long issueImportId= issue.getId();
            // A mapped test call makes this a call step that points at the new call. A call id
            // that was not mapped drops the row, and only rows with no call id at all become plain
            // steps.
            Optional<Long> optional = findMappedId(TestCallImport.testCallMapperName, testCallId);
            if (optional.isPresent()) {
                testStep = testStepRepository.createTestCallStep(issueImportId, step, data, expectedResult, optional.get().intValue(), newTestVersionId.intValue());
            } else {
                if(testCallId != null){
                    return;
                }
                testStep = testStepRepository.createStep(issueImportId, step, data, expectedResult, newTestVersionId.intValue());
            }
            // The index is set after creation, and the save persists it together with the step.
            testStep.setIndex(index.intValue());
            testStep.save();
            // Remembers the issue so that endTable includes it in a change event.
            importedIssueIds.put(issueImportId, issueImportId);
            importedCount.getAndIncrement();

            // Created steps go under all three keys, so later importers find them whichever key
            // they read.
            putMapping(NEW_TEST_STEP_KEY, id, testStep.getID());
            putMapping(TEST_STEP_KEY, id, testStep.getID());
            putMapping(ALL_TEST_STEP_KEY, id, testStep.getID());
        }
    }

    private void createStepForIssue(Issue issue,
                                    String step,
                                    String data,
                                    String expectedResult,
                                    Long index,
                                    Long oldStepId,
                                    int newTestVersionId) {

        // Creates a call step on the outside test's Jira issue, then writes the backup index onto
        // it in a separate repository call.
        TestStep newTestStep = testStepRepository.createTestCallStep(issue.getId(), step, data, expectedResult, oldStepId.intValue(), newTestVersionId);
        testStepRepository.updateIndex(newTestStep.getID(), index.intValue());
    }

    private PendingEntry addEntry(PendingEntry pendingEntry, Issue issue,
                                  Long oldStepId, Long oldIssueId, Long stepId) {
        if (pendingEntry == null) {
            // The expected total is the Jira issue's step count when its first matched row
            // arrives; it is not recounted as later rows come in.
            pendingEntry = new PendingEntry(oldIssueId, issue.getId(), testStepRepository.countSteps(issue.getId()));
        }
        // Each call adds one to the mapped total, even when oldStepId repeats and overwrites an
        // earlier pair.
        pendingEntry.addStep(oldStepId, stepId);
        return pendingEntry;
    }

    @Override
    public void endTable(final String entityName) {
        // Events cover only issues that got new steps, and they are sent before pending entries
        // are checked.
        publishPendingChanges();
        boolean hasIncompleteIssue = false;
        for (PendingEntry entry : pendingEntries.values()) {
            // Only complete tests have their matches copied into TEST_STEP_KEY. An incomplete test
            // instead contributes its Jira issue id to the logged list.
            if (entry.isComplete()) {
                restoreSteps(entry);
            } else {
                hasIncompleteIssue = true;
            }
        }
        if (hasIncompleteIssue) {
            LOGGER.error("Manual Tests from a dependency project were edited between imports and they have steps that do not match the backup. The Test Ids are the following: '{}'", collectMismatchedTestIds());
            // One error is added, however many tests are incomplete.
            importResults.addError(i18nHelper.getText("raven-import.import.errors.teststepimport"));
        }
        // Clearing here keeps the matches and issue ids of one table out of the next.
        pendingEntries.clear();
        importedIssueIds.clear();
        importResults.addResult(importedCount.get(), i18nHelper.getText("raven-import-results-test-steps"));
        importedCount.set(0);
    }

    private void publishPendingChanges() {
        final Set<Long> issueIds = importedIssueIds.keySet();

        if (CollectionUtils.isEmpty(issueIds)) {
            return;
        }

        // Issue ids are split into groups of the Lucene bulk page size, each group is loaded with
        // one getIssueObjects call, and each group gets its own ManualTestStepsChangeEvent.
        // Example: with a page size of 100, 250 issues give three events of 100, 100 and 50
        // issues.
        StreamUtils
            .partition(issueIds.stream(), LuceneBulkPageSizes.LUCENE_BULK_PAGE_SIZE.getValue())
            .filter(CollectionUtils::isNotEmpty)
            .map(issueManager::getIssueObjects)
                .forEach(this::publishChangeEvent);
    }

    private void publishChangeEvent(@Nonnull final List<Issue> issues) {
        eventPublisher.publish(new ManualTestStepsChangeEvent(issues));
    }

    private String collectMismatchedTestIds() {
        // Returns the comma-joined Jira issue ids of tests whose mapped total differs from the
        // expected one, or an empty string when there are none.
        return pendingEntries.values()
                             .stream()
                             .filter(PendingEntry::isIncomplete)
                             .map(PendingEntry::getIssueId)
                             .map(Object::toString)
                             .collect(Collectors.joining(","));
    }

    private void restoreSteps(PendingEntry pendingEntry) {
        for (Map.Entry<Long, Long> entry : pendingEntry.getSteps().entrySet()) {
            // A -1 placeholder is copied like any other value when its test counts as complete.
            putMapping(TEST_STEP_KEY, entry.getKey(), entry.getValue());
        }
    }

    // Collects the step mappings of a test from a dependency project; complete once every existing step was mapped
    static class PendingEntry {
        private long oldIssueId;
        private long issueId;
        /**
         * Counts addStep calls, including repeats and -1 placeholders, so it can differ from the
         * size of steps.
         */
        private AtomicLong mappedCount;
        /**
         * Fixed at creation from the Jira issue's step count.
         */
        private long expectedCount;
        private Map<Long, Long> steps;

        public PendingEntry(long oldIssueId, long issueId, long expectedCount) {
            this.oldIssueId = oldIssueId;
            this.issueId = issueId;
            this.mappedCount = new AtomicLong(0);
            this.expectedCount = expectedCount;
            this.steps = new ConcurrentHashMap<>();
        }

        public void addStep(Long oldStepId, Long newStepId) {
            mappedCount.getAndIncrement();
            steps.put(oldStepId, newStepId);
        }

        public boolean isComplete() {
            // Exact equality, so more mapped rows than existing steps also leaves the test
            // incomplete.
            return mappedCount.longValue() == expectedCount;
        }

        public boolean isIncomplete() {
            return !this.isComplete();
        }

        public Map<Long, Long> getSteps() {
            return steps;
        }

        public Long getOldIssueId() {
            return oldIssueId;
        }

        public Long getIssueId() {
            return issueId;
        }
    }
}
