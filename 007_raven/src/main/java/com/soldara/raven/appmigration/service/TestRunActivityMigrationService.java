/*
 * Exports the activity history of test runs, project by project, into a migration file of test run
 * activity beans. For each project, a RunActivityMigrator reads the project's test run ids from a
 * ProjectSet, loads each run's activity entries in ascending order, and passes every entry through
 * a converter chosen by its action type. Each converter reads the entry's activity items from the
 * repository and builds one bean with author, date, field, values and, for step or example
 * activity, indexes parsed from the entry's sub element. Entries with unknown actions or unusable
 * sub elements yield nothing and are skipped. After all projects, the elapsed time is recorded in
 * the manifest session and the service manifest is exported.
 */
package com.soldara.raven.appmigration.service;

import com.atlassian.jira.project.Project;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.appmigration.model.ExportType;
import com.soldara.raven.appmigration.model.ItemField;
import com.soldara.raven.appmigration.model.MigrationDataType;
import com.soldara.raven.appmigration.model.ReportSeverity;
import com.soldara.raven.appmigration.export.ManifestStorage;
import com.soldara.raven.appmigration.export.MigrationWriter;
import com.soldara.raven.appmigration.beans.testrun.MigrationActivityBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunActivityBean;
import com.soldara.raven.appmigration.ManifestSession;
import com.soldara.raven.appmigration.ProjectSet;
import com.soldara.raven.appmigration.ProjectExportContext;
import com.soldara.raven.model.ActivityEntry;
import com.soldara.raven.model.ActivityItem;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.service.CloudMigrationService;
import com.soldara.raven.statuses.DefaultTestStatusManager;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.steps.DefaultTestStepStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.util.XrayCloudMigrationUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.Optional.ofNullable;
import static org.apache.commons.collections.CollectionUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNumeric;
import static org.apache.commons.lang3.math.NumberUtils.createInteger;

/**
 * Keeps no per-run state of its own, so repository access and status lookups are shared by every
 * project migrator built in migrate.
 */
public class TestRunActivityMigrationService implements CloudMigrationService {

    // Sub elements of the form "<iteration>-<step>"
    public static final Pattern rangePattern = Pattern.compile("^[0-9]+-[0-9]+$");


    private static final int BATCH_SIZE = 2;
    private static final Logger LOG = LoggerFactory.getLogger(TestRunActivityMigrationService.class);
    /**
     * Labels written as the field of each bean; one converter can serve several action types by
     * taking one of these labels as a parameter.
     */
    private static final String DEFECT_FIELD = "defect";
    private static final String EVIDENCES_FIELD = "evidences";
    private static final String CUSTOM_FIELD_NAME = "custom field";
    private static final String ASSIGNEE_FIELD = "assignee";
    private static final String STARTED_ON_FIELD = "started on";
    private static final String STATUS_FIELD = "status";
    private static final String COMMENT_FIELD = "comment";
    private static final String MERGED_EXECUTION = "Merged Execution";
    private static final String RESET_EXECUTION = "Reseted Execution";
    private static final String SERVER_RESULT_IMPORT = "server_result_import";

    /**
     * The repository supplies both activity entries per run and activity items per entry; the two
     * status managers turn stored status values into names, one for whole runs and examples, the
     * other for steps.
     */
    private final TestRunRepository testRunRepository;
    private final DefaultTestStatusManager testStatusManager;
    private final DefaultTestStepStatusManager testStepStatusManager;

    public TestRunActivityMigrationService(TestRunRepository testRunRepository, DefaultTestStatusManager testStatusManager, DefaultTestStepStatusManager testStepStatusManager) {
        this.testRunRepository = testRunRepository;
        this.testStatusManager = testStatusManager;
        this.testStepStatusManager = testStepStatusManager;
    }

    /**
     * Projects are handled one at a time in stream order, each with its own writer and its own
     * retry count.
     */
    @Override
    public void migrate(ManifestStorage manifest, String type, ManifestSession manifestSession, Set<Project> jiraProjects) {
        LOG.warn("Starting Test Run Activities migration {}", type);
        long start = System.currentTimeMillis();

        // Built once from the full project set and handed to every migrator, which asks it for the
        // test run ids of its own project.
        ProjectSet projectSet = ProjectSet.of(jiraProjects);

        jiraProjects.stream()
            .map(project -> new ProjectExportContext(project, type, manifest, manifestSession))
            .map(context ->
                new RunActivityMigrator(context, projectSet)
            ).forEach(RunActivityMigrator::migrateWithRetry);

        // The duration covers all projects, including any retries, and is stored under the test
        // run activity key.
        long end = System.currentTimeMillis();
        String formatted = XrayCloudMigrationUtil.formatElapsedTime(end - start);
        manifestSession.recordDuration(MigrationDataType.TEST_RUN_ACTIVITY.getKey(), end - start);
        XrayCloudMigrationUtil.exportServiceManifest(manifestSession, ExportType.TEST_RUN_ACTIVITY, manifest);

        LOG.warn("Finish Test Run Activities migration {} Took: {}", type, formatted);

    }
    /**
     * Migrates the activity of one project; failureCount belongs to this instance, so retries of
     * one project never count against another.
     */
    private class RunActivityMigrator {

        private final ProjectExportContext context;
        private final ProjectSet itemLoader;

        /**
         * Number of consecutive failed attempts for this project; three reaches the limit checked
         * by retriesExhausted.
         */
        private int failureCount = 0;

        public RunActivityMigrator(ProjectExportContext context, ProjectSet itemLoader) {
            this.context = context;
            this.itemLoader = itemLoader;
        }

        /**
         * Writes every convertible activity of the project's runs through one MigrationWriter per
         * attempt. An IOException from the try-with-resources block counts as a failed attempt:
         * the whole project is retried by a recursive call until three failures are counted, then
         * a major error is reported and the method returns. Other exceptions, such as one from
         * toIntExact or a converter, are not caught here and leave the method.
         */
        public void migrateWithRetry() {

            // Looks up the run ids through the shared ProjectSet for this project only.
            Set<Long> testRunIds = itemLoader.getTestRunIds(context.getProject());

            // The writer is closed before the catch block runs, so each retry opens a fresh
            // writer.
            try (MigrationWriter writer = new MigrationWriter(MigrationDataType.TEST_RUN_ACTIVITY, context)) {

                // Null ids are dropped, each id is narrowed to int with toIntExact, which throws
                // ArithmeticException for ids outside the int range, and each activity entry is
                // paired with its run id. Entries whose conversion is empty are filtered out, and
                // each remaining singleton list is written as one unit.
                testRunIds.stream()
                    .filter(Objects::nonNull)
                    .map(Math::toIntExact)
                    .map(testRunId -> Pair.of(testRunId, testRunRepository.findActivityEntries(testRunId, 0, TestRunRepository.RunNodeType.ASC)))
                    .flatMap(this::pairEntries)
                    .map(pair -> convertEntry(pair.getLeft(), pair.getRight()))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .forEach(writer::write);

            } catch (IOException e) {

                // Increment happens before the recursive retry, so the nested attempt sees the
                // running total: failures go 1, 2, 3 and the third one stops.
                failureCount++;
                LOG.error("Error migrating test run activities, failed {} times", failureCount, e);

                // With three failures the report is made and no further attempt is started.
                if (retriesExhausted()) {
                    LOG.error("Error migrating test run activities, unable to complete");
                    context.reportError(MigrationDataType.TEST_RUN_ACTIVITY.getKey(), "Error migrating Test Run Activity", ReportSeverity.MAJOR);
                    return;
                }

                // Retry the whole project until the failure limit is reached
                migrateWithRetry();

            } finally {

                // Runs after each attempt, nested ones included, so a later call of
                // migrateWithRetry on this instance starts from zero; the outer attempt's count
                // has already been used by then because the retry chain has finished.
                failureCount = 0;
            }
        }

        /**
         * True from the third failure on; with the increment in the catch block this allows three
         * attempts in total.
         */
        private boolean retriesExhausted() {
            return 3 <= failureCount;
        }

        /**
         * Flattens one run and its entry list into one pair per entry, each carrying the run id;
         * an empty list contributes nothing.
         */
        private Stream<Pair<Integer, ActivityEntry>> pairEntries(Pair<Integer, List<ActivityEntry>> pair) {
            return pair.getRight().stream().map(activityEntry -> Pair.of(pair.getLeft(), activityEntry));
        }

        /**
         * Entries whose action string is not a TestRunActivityType name stop here as empty; the
         * rest go to convertByType.
         */
        private Optional<List<MigrationTestRunActivityBean>> convertEntry(int testRunId, ActivityEntry activityEntry) {
            return parseActionType(activityEntry.getAction())
                .flatMap(type -> convertByType(testRunId, activityEntry, type));
        }

        /**
         * Dispatches on the action type. Converters that always build a bean are wrapped in
         * Optional.of; the step, example, custom field and iteration converters return an Optional
         * themselves because they can reject an entry. Each bean becomes a singleton list so that
         * every written unit has the same shape. Types not listed here fall to default and are
         * skipped.
         */
        private Optional<List<MigrationTestRunActivityBean>> convertByType(int testRunId, ActivityEntry activityEntry, TestRunActivityType type) {
            switch (type) {
                case RESET_EXEC:
                    return Optional.of(convertResetExecution(activityEntry, testRunId))
                        .map(Collections::singletonList);
                case MERGE_EXEC:
                    return Optional.of(convertMergeExecution(activityEntry, testRunId))
                        .map(Collections::singletonList);
                case CHANGE_STATUS:
                    return Optional.of(convertStatusChange(activityEntry, testRunId))
                        .map(Collections::singletonList);
                case CHANGE_COMMENT:
                    return Optional.of(convertCommentChange(activityEntry, testRunId))
                        .map(Collections::singletonList);
                case ADD_DEFECT:
                    return Optional.of(convertNamedList(activityEntry, testRunId, DEFECT_FIELD))
                        .map(Collections::singletonList);
                case REMOVE_DEFECT:
                    return Optional.of(convertNamedUpperCase(activityEntry, testRunId, DEFECT_FIELD))
                        .map(Collections::singletonList);
                case ADD_ATTACHMENT:
                    return Optional.of(convertNamedList(activityEntry, testRunId, EVIDENCES_FIELD))
                        .map(Collections::singletonList);
                case REMOVE_ATTACHMENT:
                    return Optional.of(convertNamedUpperCase(activityEntry, testRunId, EVIDENCES_FIELD))
                        .map(Collections::singletonList);
                case ADD_STEP_ATTACHMENT:
                    return convertStepAttachmentAddition(activityEntry, testRunId)
                        .map(Collections::singletonList);
                case REMOVE_STEP_ATTACHMENT:
                    return convertStepAttachmentRemoval(activityEntry, testRunId)
                        .map(Collections::singletonList);
                case EDIT_TEST_STEP_RESULT:
                    return convertStepResultEdit(activityEntry, testRunId)
                        .map(Collections::singletonList);
                case EDIT_TEST_EXAMPLE_RESULT:
                    return convertExampleResultEdit(activityEntry, testRunId)
                        .map(Collections::singletonList);
                case IMPORT_TEST_RUN_RESULT:
                    return Optional.of(convertServerResultImport(activityEntry, testRunId))
                        .map(Collections::singletonList);
                case EDIT_START_DATE:
                    return Optional.of(convertStartDateChange(activityEntry, testRunId))
                        .map(Collections::singletonList);
                case CHANGE_ASSIGNEE:
                    return Optional.of(convertAssigneeChange(activityEntry, testRunId))
                        .map(Collections::singletonList);
                case UPDATE_CUSTOM_FIELD:
                    return convertCustomFieldUpdate(activityEntry, testRunId)
                        .map(Collections::singletonList);
                case REMOVED_CUSTOM_FIELD:
                    return convertRemovedCustomField(activityEntry, testRunId)
                        .map(Collections::singletonList);
                case CHANGE_ITERATION_STATUS:
                    return convertIterationStatus(activityEntry, testRunId)
                        .map(Collections::singletonList);
                default:
                    return Optional.empty();
            }

        }

        /**
         * Builds a status change for one iteration, using the sub element as the iteration index,
         * for example sub element "2" gives iteration index 2.
         */
        private Optional<MigrationTestRunActivityBean> convertIterationStatus(ActivityEntry activityEntry, int testRunId) {

            List<ActivityItem> activityItems = testRunRepository.findActivityItems(activityEntry.getID());
            // isNumeric is false for null, empty and signed or decimal text, so such entries yield
            // empty; the value must also fit in an int for createInteger.
            if (!isNumeric(activityEntry.getSubElement())) {
                return Optional.empty();
            }

            // Added values are set to an empty list here, as in most converters, so the bean never
            // carries a null added list.
            MigrationActivityBean.Builder builder = new MigrationActivityBean.Builder()
                .setAddedValues(emptyList())
                .setAccountId(activityEntry.getAuthor())
                .setField(STATUS_FIELD)
                .setDate(activityEntry.getCreated().getTime())
                .setIterationIndex(createInteger(activityEntry.getSubElement()));

            // Only the first item is used; with no items the bean is still produced but without
            // old or new values.
            activityItems.stream().findFirst().ifPresent((activityItem) -> {

                if (STATUS_FIELD.equals(STATUS_FIELD)) {
                    // Each stored value is looked up as a run status and replaced by its name;
                    // when the value is null or findStatus returns null, the raw stored value is
                    // kept.
                    builder.setOldValue(ofNullable(activityItem.getOldValue())
                        .map(testStatusManager::findStatus)
                        .map(TestRunStatus::getName)
                        .orElse(activityItem.getOldValue()));
                    builder.setNewValue(ofNullable(activityItem.getNewValue())
                        .map(testStatusManager::findStatus)
                        .map(TestRunStatus::getName)
                        .orElse(activityItem.getNewValue()));
                } else {
                    builder.setOldValue(activityItem.getOldValue())
                        .setNewValue(activityItem.getNewValue());
                }
            });

            return Optional.of(new MigrationTestRunActivityBean(String.valueOf(testRunId), builder.build()));

        }

        /**
         * valueOf throws for names that are not constants and for a null action; catching
         * Exception turns both cases into empty, so such entries are skipped rather than failing
         * the export.
         */
        private Optional<TestRunActivityType> parseActionType(String action) {
            try {
                return Optional.of(TestRunActivityType.valueOf(action));
            } catch (Exception e) {
                return Optional.empty();
            }
        }

        /**
         * Empty when the entry has no items; otherwise one item, whichever findAny yields,
         * describes the removed field.
         */
        private Optional<MigrationTestRunActivityBean> convertRemovedCustomField(ActivityEntry activityEntry, int testRunId) {

            return testRunRepository.findActivityItems(activityEntry.getID()).stream().findAny()
                .map(activityItem -> buildCustomFieldBean(activityEntry, activityItem))
                .map(activityBean -> new MigrationTestRunActivityBean(String.valueOf(testRunId), activityBean));

        }

        /**
         * The removed value is the item's field name, so the bean names the removed custom field;
         * the new value is copied from the item as well.
         */
        private MigrationActivityBean buildCustomFieldBean(ActivityEntry activityEntry, ActivityItem activityItem) {
            return new MigrationActivityBean.Builder()
                .setAddedValues(emptyList())
                .setAccountId(activityEntry.getAuthor())
                .setField(CUSTOM_FIELD_NAME)
                .setRemovedValue(activityItem.getField())
                .setNewValue(activityItem.getNewValue())
                .setDate(activityEntry.getCreated().getTime())
                .build();
        }

        /**
         * Always yields a bean, even when the entry has no items, in which case the added values
         * list is empty.
         */
        private MigrationTestRunActivityBean convertServerResultImport(ActivityEntry activityEntry, int testRunId) {

            // Every item becomes one "field: value" text, for example an item with field "Status"
            // and new value "PASS" gives "Status: PASS"; a null new value is concatenated as
            // "null".
            List<String> fieldValue = testRunRepository.findActivityItems(activityEntry.getID()).stream()
                .map(activityItem -> activityItem.getField() + ": " + activityItem.getNewValue())
                .collect(Collectors.toList());

            MigrationActivityBean customFieldBean = new MigrationActivityBean.Builder()
                .setAccountId(activityEntry.getAuthor())
                .setField(SERVER_RESULT_IMPORT)
                .setAddedValues(fieldValue)
                .setDate(activityEntry.getCreated().getTime())
                .build();

            return new MigrationTestRunActivityBean(String.valueOf(testRunId), customFieldBean);
        }

        /**
         * A null sub element, or any value other than the USER_PICKER constant name, takes the
         * generic custom field path.
         */
        private Optional<MigrationTestRunActivityBean> convertCustomFieldUpdate(ActivityEntry activityEntry, int testRunId) {

            // map wraps the user path's Optional, and orElseGet falls back to the generic path
            // only when that outer Optional is empty. So a user picker entry without items stays
            // empty and does not fall back.
            return ofNullable(activityEntry.getSubElement())
                .filter(subElement -> StringUtils.equals(CustomFieldType2.USER_PICKER.name(), subElement))
                .map(subElement -> convertUserCustomField(activityEntry, testRunId))
                .orElseGet(() -> convertCustomField(activityEntry, testRunId));

        }

        /**
         * Empty when the entry has no items; otherwise the custom field name, old value and new
         * value come from one item.
         */
        private Optional<MigrationTestRunActivityBean> convertCustomField(ActivityEntry activityEntry, int testRunId) {

            return testRunRepository.findActivityItems(activityEntry.getID()).stream().findAny()
                .map(activityItem -> buildCustomFieldBeanFromItem(activityItem, activityEntry))
                .map(activityBean -> new MigrationTestRunActivityBean(String.valueOf(testRunId), activityBean));

        }

        /**
         * The item's field goes into the custom field slot, while the bean field is the shared
         * custom field label.
         */
        private MigrationActivityBean buildCustomFieldBeanFromItem(ActivityItem activityItem, ActivityEntry activityEntry) {
            return new MigrationActivityBean.Builder()
                .setAddedValues(emptyList())
                .setAccountId(activityEntry.getAuthor())
                .setField(CUSTOM_FIELD_NAME)
                .setCustomField(activityItem.getField())
                .setOldValue(activityItem.getOldValue())
                .setNewValue(activityItem.getNewValue())
                .setDate(activityEntry.getCreated().getTime())
                .build();
        }

        /**
         * Same lookup as convertCustomField, but the bean is built with the user custom field
         * type.
         */
        private Optional<MigrationTestRunActivityBean> convertUserCustomField(ActivityEntry activityEntry, int testRunId) {

            return testRunRepository.findActivityItems(activityEntry.getID()).stream().findAny()
                .map(activityItem -> buildUserCustomFieldBean(activityItem, activityEntry))
                .map(activityBean -> new MigrationTestRunActivityBean(String.valueOf(testRunId), activityBean));

        }

        /**
         * Differs from buildCustomFieldBeanFromItem only in setting the custom field type to
         * "user".
         */
        private MigrationActivityBean buildUserCustomFieldBean(ActivityItem activityItem, ActivityEntry activityEntry) {
            return new MigrationActivityBean.Builder()
                .setAddedValues(emptyList())
                .setAccountId(activityEntry.getAuthor())
                .setField(CUSTOM_FIELD_NAME)
                .setCustomFieldType("user")
                .setCustomField(activityItem.getField())
                .setOldValue(activityItem.getOldValue())
                .setNewValue(activityItem.getNewValue())
                .setDate(activityEntry.getCreated().getTime())
                .build();
        }

        /**
         * Always yields a bean; old and new assignee come from the first item when there is one
         * and stay unset otherwise.
         */
        private MigrationTestRunActivityBean convertAssigneeChange(ActivityEntry activityEntry, int testRunId) {

            List<ActivityItem> activityItems = testRunRepository.findActivityItems(activityEntry.getID());

            MigrationActivityBean.Builder builder = new MigrationActivityBean.Builder()
                .setAddedValues(emptyList())
                .setAccountId(activityEntry.getAuthor())
                .setField(ASSIGNEE_FIELD)
                .setDate(activityEntry.getCreated().getTime());

            activityItems.stream().findFirst().ifPresent((activityItem) -> {
                builder.setOldValue(activityItem.getOldValue())
                    .setNewValue(activityItem.getNewValue());
            });

            return new MigrationTestRunActivityBean(String.valueOf(testRunId), builder.build());

        }

        /**
         * Same shape as convertAssigneeChange, under the started on label; values are copied as
         * stored, with no date conversion here.
         */
        private MigrationTestRunActivityBean convertStartDateChange(ActivityEntry activityEntry, int testRunId) {
            List<ActivityItem> activityItems = testRunRepository.findActivityItems(activityEntry.getID());

            MigrationActivityBean.Builder builder = new MigrationActivityBean.Builder()
                .setAccountId(activityEntry.getAuthor())
                .setField(STARTED_ON_FIELD)
                .setDate(activityEntry.getCreated().getTime())
                .setAddedValues(emptyList());

            activityItems.stream().findFirst().ifPresent((activityItem) -> {
                builder.setOldValue(activityItem.getOldValue())
                    .setNewValue(activityItem.getNewValue());
            });

            return new MigrationTestRunActivityBean(String.valueOf(testRunId), builder.build());

        }

        /**
         * Status change of one example, indexed by the numeric sub element; non-numeric or null
         * sub elements give empty before any items are read.
         */
        private Optional<MigrationTestRunActivityBean> convertExampleResultEdit(ActivityEntry activityEntry, int testRunId) {

            String subElement = activityEntry.getSubElement();

            if (!StringUtils.isNumeric(subElement)) {
                return Optional.empty();
            }

            List<ActivityItem> activityItems = testRunRepository.findActivityItems(activityEntry.getID());
            MigrationActivityBean.Builder builder = new MigrationActivityBean.Builder()
                .setAccountId(activityEntry.getAuthor())
                .setDate(activityEntry.getCreated().getTime())
                .setAddedValues(emptyList())
                .setField(STATUS_FIELD)
                .setExampleIndex(createInteger(subElement));

            // Only the first item counts, and its values are mapped through the run status
            // manager, not the step one.
            activityItems.stream().findFirst().ifPresent((activityItem) -> {

                // A null value or one with no matching status keeps the raw stored value.
                builder.setOldValue(ofNullable(activityItem.getOldValue())
                    .map(testStatusManager::findStatus)
                    .map(TestRunStatus::getName)
                    .orElse(activityItem.getOldValue()));

                builder.setNewValue(ofNullable(activityItem.getNewValue())
                    .map(testStatusManager::findStatus)
                    .map(TestRunStatus::getName)
                    .orElse(activityItem.getNewValue()));

            });

            return Optional.of(new MigrationTestRunActivityBean(String.valueOf(testRunId), builder.build()));

        }

        /**
         * A null sub element gives empty; otherwise convertSubElement decides between an
         * iteration-step pair and a plain step index.
         */
        private Optional<MigrationTestRunActivityBean> convertStepResultEdit(ActivityEntry activityEntry, int testRunId) {

            final String subElement = activityEntry.getSubElement();

            return ofNullable(subElement)
                .flatMap(subValue -> convertSubElement(activityEntry, testRunId, subValue));
        }

        /**
         * Checks the range form first because "2-5" is not numeric and would otherwise be
         * rejected. A numeric value such as "4" becomes step index 4. Unlike most converters, an
         * entry with no items yields empty here, and the field and values depend on the first item
         * through applyItemValues.
         */
        private Optional<MigrationTestRunActivityBean> convertSubElement(ActivityEntry activityEntry, int testRunId, String subValue) {

            // The pattern is anchored at both ends, so find succeeds only when the whole value is
            // digits, a dash and digits.
            if (rangePattern.matcher(subValue).find()) {
                return convertRangeSubElement(activityEntry, testRunId, subValue);
            }

            if (!StringUtils.isNumeric(subValue)) {
                return Optional.empty();
            }

            List<ActivityItem> activityItems = testRunRepository.findActivityItems(activityEntry.getID());

            if (isEmpty(activityItems)) {
                return Optional.empty();
            }

            MigrationActivityBean.Builder builder = new MigrationActivityBean.Builder()
                .setAccountId(activityEntry.getAuthor())
                .setDate(activityEntry.getCreated().getTime())
                .setStepIndex(createInteger(subValue));

            activityItems.stream().findFirst().ifPresent((activityItem) -> applyItemValues(builder, activityItem));

            return Optional.of(new MigrationTestRunActivityBean(String.valueOf(testRunId), builder.build()));

        }

        /**
         * Turns "2-5" into iteration index 2 and step index 5; the left part is the iteration and
         * the right part the step, as in the pattern's comment.
         */
        private Optional<MigrationTestRunActivityBean> convertRangeSubElement(ActivityEntry activityEntry, int testRunId, String subValue) {
            // After a match of rangePattern the value contains exactly one dash, which gives two
            // parts.
            String[] split = subValue.split("-");

            if (split.length != 2) {
                LOG.error("Invalid sub element format {} {}", testRunId, subValue);
                return Optional.empty();
            }

            List<ActivityItem> activityItems = testRunRepository.findActivityItems(activityEntry.getID());

            // Unlike the numeric path, an entry without items here is logged as an error before
            // being skipped.
            if (isEmpty(activityItems)) {
                LOG.error("Unexpected activity {} without items for test run {}", activityEntry.getID(), testRunId);
                return Optional.empty();
            }

            MigrationActivityBean.Builder builder = new MigrationActivityBean.Builder()
                .setAccountId(activityEntry.getAuthor())
                .setDate(activityEntry.getCreated().getTime())
                .setStepIndex(createInteger(split[1]))
                .setIterationIndex(createInteger(split[0]));

            activityItems.stream().findFirst().ifPresent((activityItem) -> applyItemValues(builder, activityItem));

            return Optional.of(new MigrationTestRunActivityBean(String.valueOf(testRunId), builder.build()));

        }

        /**
         * Server item fields that ItemField does not recognise are copied through as they stand,
         * with old and new values; recognised fields get the typed handling in
         * applyTypedItemValues.
         */
        private void applyItemValues(MigrationActivityBean.Builder builder, ActivityItem activityItem) {
            Optional<ItemField> itemField = ItemField.getFromServer(activityItem.getField());

            if (!itemField.isPresent()) {
                builder.setAddedValues(emptyList())
                    .setField(activityItem.getField())
                    .setOldValue(activityItem.getOldValue())
                    .setNewValue(activityItem.getNewValue());
                return;
            }

            ItemField field = itemField.get();
            applyTypedItemValues(builder, field, activityItem);
        }

        /**
         * Sets the cloud name of the field first, then fills values by kind. Step statuses are
         * mapped to names through the step status manager, keeping the raw value when lookup
         * fails. An added defect becomes a one-element added list from the new value; a removed
         * defect puts the old value in the removed slot; any other field keeps old and new values.
         */
        private void applyTypedItemValues(MigrationActivityBean.Builder builder, ItemField field, ActivityItem activityItem) {
            builder.setField(field.getCloudField());

            switch (field) {
                case STATUS:
                    builder.setAddedValues(emptyList())
                        .setOldValue(ofNullable(activityItem.getOldValue())
                            .map(testStepStatusManager::findStatus)
                            .map(TestStepStatus::getName)
                            .orElse(activityItem.getOldValue()))
                        .setNewValue(ofNullable(activityItem.getNewValue())
                            .map(testStepStatusManager::findStatus)
                            .map(TestStepStatus::getName)
                            .orElse(activityItem.getNewValue()));

                    break;
                // Only the added list is set, so the bean carries no old or new value for an added
                // defect.
                case ADD_DEFECT:
                    builder.setAddedValues(singletonList(activityItem.getNewValue()));
                    break;
                // The removed defect is taken from the old value, while the added list stays
                // empty.
                case REMOVE_DEFECT:
                    builder.setAddedValues(emptyList());
                    builder.setRemovedValue(activityItem.getOldValue());
                    break;
                default:
                    builder.setAddedValues(emptyList())
                        .setOldValue(activityItem.getOldValue())
                        .setNewValue(activityItem.getNewValue());
                    break;
            }
        }

        /**
         * Removal of step evidence, indexed either as "iteration-step" or as a plain step number;
         * other sub elements, null included, yield empty.
         */
        private Optional<MigrationTestRunActivityBean> convertStepAttachmentRemoval(ActivityEntry activityEntry, int testRunId) {
            String subElement = activityEntry.getSubElement();

            // The null check comes first because the matcher cannot take null; a null value then
            // fails isNumeric below.
            if (subElement != null && rangePattern.matcher(subElement).find()) {
                return convertRangeAttachmentRemoval(activityEntry, testRunId, subElement);
            }

            if (!StringUtils.isNumeric(subElement)) {
                return Optional.empty();
            }

            // Every item's old value is collected, so one entry can record several removed
            // attachments; no items give an empty removed list.
            List<String> oldValues = testRunRepository.findActivityItems(activityEntry.getID()).stream()
                .map(ActivityItem::getOldValue)
                .collect(Collectors.toList());

            MigrationActivityBean activityBean = new MigrationActivityBean.Builder()
                .setAccountId(activityEntry.getAuthor())
                .setField(EVIDENCES_FIELD)
                .setDate(activityEntry.getCreated().getTime())
                .setAddedValues(emptyList())
                .setRemovedValue(oldValues)
                .setStepIndex(createInteger(subElement))
                .build();

            return Optional.of(new MigrationTestRunActivityBean(String.valueOf(testRunId), activityBean));

        }

        /**
         * Range form of convertStepAttachmentRemoval: "3-1" gives iteration index 3 and step index
         * 1, with all items' old values as the removed list.
         */
        private Optional<MigrationTestRunActivityBean> convertRangeAttachmentRemoval(ActivityEntry activityEntry, int testRunId, String subValue) {

            String[] split = subValue.split("-");

            if (split.length != 2) {
                LOG.error("Invalid sub element format {} {}", testRunId, subValue);
                return Optional.empty();
            }

            List<String> oldValues = testRunRepository.findActivityItems(activityEntry.getID()).stream()
                .map(ActivityItem::getOldValue)
                .collect(Collectors.toList());

            MigrationActivityBean activityBean = new MigrationActivityBean.Builder()
                .setAccountId(activityEntry.getAuthor())
                .setField(EVIDENCES_FIELD)
                .setDate(activityEntry.getCreated().getTime())
                .setAddedValues(emptyList())
                .setRemovedValue(oldValues)
                .setStepIndex(createInteger(split[1]))
                .setIterationIndex(createInteger(split[0]))
                .build();

            return Optional.of(new MigrationTestRunActivityBean(String.valueOf(testRunId), activityBean));

        }

        /**
         * Mirror of convertStepAttachmentRemoval for added evidence, collecting new values into
         * the added list instead.
         */
        private Optional<MigrationTestRunActivityBean> convertStepAttachmentAddition(ActivityEntry activityEntry, int testRunId) {

            String subElement = activityEntry.getSubElement();

            // Null is tested before matching, since the matcher cannot take null.
            if (subElement != null && rangePattern.matcher(subElement).find()) {
                return convertRangeAttachmentAddition(activityEntry, testRunId, subElement);
            }

            if (!StringUtils.isNumeric(subElement)) {
                return Optional.empty();
            }

            // All items are used, not just the first, so an entry that adds two files yields an
            // added list of two names.
            List<String> newValues = testRunRepository.findActivityItems(activityEntry.getID()).stream()
                .map(ActivityItem::getNewValue)
                .collect(Collectors.toList());

            MigrationActivityBean activityBean = new MigrationActivityBean.Builder()
                .setAccountId(activityEntry.getAuthor())
                .setField(EVIDENCES_FIELD)
                .setDate(activityEntry.getCreated().getTime())
                .setAddedValues(newValues)
                .setStepIndex(createInteger(subElement))
                .build();

            return Optional.of(new MigrationTestRunActivityBean(String.valueOf(testRunId), activityBean));

        }

        /**
         * Range form of convertStepAttachmentAddition: "1-4" gives iteration index 1 and step
         * index 4, with every item's new value added.
         */
        private Optional<MigrationTestRunActivityBean> convertRangeAttachmentAddition(ActivityEntry activityEntry, int testRunId, String subValue) {

            String[] split = subValue.split("-");

            if (split.length != 2) {
                LOG.error("Invalid sub element format {} {}", testRunId, subValue);
                return Optional.empty();
            }

            List<String> newValues = testRunRepository.findActivityItems(activityEntry.getID()).stream()
                .map(ActivityItem::getNewValue)
                .collect(Collectors.toList());

            MigrationActivityBean activityBean = new MigrationActivityBean.Builder()
                .setAccountId(activityEntry.getAuthor())
                .setField(EVIDENCES_FIELD)
                .setDate(activityEntry.getCreated().getTime())
                .setAddedValues(newValues)
                .setStepIndex(createInteger(split[1]))
                .setIterationIndex(createInteger(split[0]))
                .build();

            return Optional.of(new MigrationTestRunActivityBean(String.valueOf(testRunId), activityBean));

        }

        /**
         * Removal of a run-level defect or evidence, keyed by the field label passed in; always
         * yields a bean, with the removed value unset when there are no items.
         */
        private MigrationTestRunActivityBean convertNamedUpperCase(ActivityEntry activityEntry, int testRunId, String field) {

            List<ActivityItem> activityItems = testRunRepository.findActivityItems(activityEntry.getID());

            MigrationActivityBean.Builder builder = new MigrationActivityBean.Builder()
                .setAccountId(activityEntry.getAuthor())
                .setField(field)
                .setDate(activityEntry.getCreated().getTime())
                .setAddedValues(emptyList());

            activityItems.stream().findFirst()
                .ifPresent((activityItem) -> {
                    // The removed value is read from the first item's new value and upper-cased,
                    // for example "abc-1" becomes "ABC-1"; upperCase returns null for null.
                    builder.setRemovedValue(StringUtils.upperCase(activityItem.getNewValue()));
                });

            return new MigrationTestRunActivityBean(String.valueOf(testRunId), builder.build());

        }

        /**
         * Addition of run-level defects or evidences: every item's new value goes into the added
         * list, which is empty when there are no items.
         */
        private MigrationTestRunActivityBean convertNamedList(ActivityEntry activityEntry, int testRunId, String field) {

            List<String> newValues = testRunRepository.findActivityItems(activityEntry.getID()).stream()
                .map(ActivityItem::getNewValue)
                .collect(Collectors.toList());

            MigrationActivityBean activityBean = new MigrationActivityBean.Builder()
                .setAccountId(activityEntry.getAuthor())
                .setField(field)
                .setDate(activityEntry.getCreated().getTime())
                .setAddedValues(newValues)
                .build();

            return new MigrationTestRunActivityBean(String.valueOf(testRunId), activityBean);

        }

        /**
         * Comment changes share convertFieldChange; since the label is not the status label,
         * values are copied as stored.
         */
        private MigrationTestRunActivityBean convertCommentChange(ActivityEntry activityEntry, int testRunId) {
            return convertFieldChange(activityEntry, testRunId, COMMENT_FIELD);
        }

        /**
         * Shared by status and comment changes; only the first item is used, and without items the
         * bean has no old or new value.
         */
        private MigrationTestRunActivityBean convertFieldChange(ActivityEntry activityEntry, int testRunId, String field) {
            List<ActivityItem> activityItems = testRunRepository.findActivityItems(activityEntry.getID());

            MigrationActivityBean.Builder builder = new MigrationActivityBean.Builder()
                .setAddedValues(emptyList())
                .setAccountId(activityEntry.getAuthor())
                .setField(field)
                .setDate(activityEntry.getCreated().getTime());

            activityItems.stream().findFirst().ifPresent((activityItem) -> {

                // Only the status label triggers the name lookup through the run status manager; a
                // value with no matching status keeps its raw form.
                if (STATUS_FIELD.equals(field)) {
                    builder.setOldValue(ofNullable(activityItem.getOldValue())
                        .map(testStatusManager::findStatus)
                        .map(TestRunStatus::getName)
                        .orElse(activityItem.getOldValue()));

                    builder.setNewValue(ofNullable(activityItem.getNewValue())
                        .map(testStatusManager::findStatus)
                        .map(TestRunStatus::getName)
                        .orElse(activityItem.getNewValue()));
                } else {
                    builder.setOldValue(activityItem.getOldValue())
                        .setNewValue(activityItem.getNewValue());
                }
            });

            return new MigrationTestRunActivityBean(String.valueOf(testRunId), builder.build());

        }

        /**
         * Status changes use convertFieldChange with the status label, so stored values are turned
         * into run status names where a status is found.
         */
        private MigrationTestRunActivityBean convertStatusChange(ActivityEntry activityEntry, int testRunId) {
            return convertFieldChange(activityEntry, testRunId, STATUS_FIELD);
        }

        /**
         * Merges carry no values: the bean holds only author, date and the merged execution label,
         * and no items are read.
         */
        private MigrationTestRunActivityBean convertMergeExecution(ActivityEntry activityEntry, int testRunId) {

            MigrationActivityBean activityBean = new MigrationActivityBean.Builder()
                .setAddedValues(emptyList())
                .setAccountId(activityEntry.getAuthor())
                .setField(MERGED_EXECUTION)
                .setDate(activityEntry.getCreated().getTime()).build();

            return new MigrationTestRunActivityBean(String.valueOf(testRunId), activityBean);

        }

        /**
         * Like convertMergeExecution, a bean with only author, date and the reset label, built
         * without reading items.
         */
        private MigrationTestRunActivityBean convertResetExecution(ActivityEntry activityEntry, int testRunId) {

            MigrationActivityBean activityBean = new MigrationActivityBean.Builder()
                .setAccountId(activityEntry.getAuthor())
                .setField(RESET_EXECUTION)
                .setAddedValues(emptyList())
                .setDate(activityEntry.getCreated().getTime())
                .build();

            return new MigrationTestRunActivityBean(String.valueOf(testRunId), activityBean);

        }

    }

}
