/*
 * Exports the test issues of the given projects for migration. Projects are split into chunks that
 * run in parallel, and each chunk's projects are mapped to their issue ids, with every issue
 * version becoming one record. For each project, a TestExportTask expands issue ids into version
 * refs, splits them into pages of 50 and writes each page through a MigrationWriter, retrying the
 * whole project export on failure. Each record gathers steps, generic definition, cucumber type
 * and value, preconditions and version metadata from the injected managers. The ManifestStorage
 * and ManifestSession are shared by all parallel chunks, and timing and the service manifest are
 * recorded only after every chunk finishes.
 */
package com.soldara.raven.appmigration.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.google.common.collect.Iterables;
import com.soldara.raven.appmigration.ManifestSession;
import com.soldara.raven.appmigration.ProjectExportContext;
import com.soldara.raven.appmigration.model.MigrationDataType;
import com.soldara.raven.appmigration.model.ExportType;
import com.soldara.raven.appmigration.model.ReportSeverity;
import com.soldara.raven.appmigration.beans.test.MigrationCustomFieldValueBean;
import com.soldara.raven.appmigration.beans.test.MigrationStepBean;
import com.soldara.raven.appmigration.beans.test.MigrationTestBean;
import com.soldara.raven.appmigration.beans.test.MigrationTestRef;
import com.soldara.raven.appmigration.beans.test.MigrationTestVersionBean;
import com.soldara.raven.appmigration.export.MigrationWriter;
import com.soldara.raven.appmigration.export.ManifestStorage;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.testdefinition.GenericDefinitionBean;
import com.soldara.raven.maintenance.IssueDAO;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.CloudMigrationService;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.service.testdefinition.CucumberDefinitionManager;
import com.soldara.raven.service.testdefinition.GenericDefinitionManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.XrayCloudMigrationUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only injected collaborators and a logger; all mutable per-project state lives in
 * TestExportTask instances.
 */
public class TestMigrationService implements CloudMigrationService {
    private final IssueDAO issueDao;
    private final IssueManager issueManager;
    private final RavenFieldManager fieldManager;
    private final FieldTypeHelper fieldTypeHelper;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestVersionManager testVersionManager;
    private final GenericDefinitionManager genericDefinitionManager;
    private final CucumberDefinitionManager cucumberDefinitionManager;
    private final TestStepService testStepService;
    private static final Logger logger = LoggerFactory.getLogger(TestMigrationService.class);

    public TestMigrationService(
            IssueDAO issueDao,
            IssueManager issueManager,
            RavenFieldManager fieldManager,
            FieldTypeHelper fieldTypeHelper,
            RavenIssueLinkManager issueLinkManager,
            TestVersionManager testVersionManager,
            GenericDefinitionManager genericDefinitionManager,
            CucumberDefinitionManager cucumberDefinitionManager,
            TestStepService testStepService
    ) {
        this.issueDao = issueDao;
        this.issueManager = issueManager;
        this.fieldManager = fieldManager;
        this.fieldTypeHelper = fieldTypeHelper;
        this.issueLinkManager = issueLinkManager;
        this.testVersionManager = testVersionManager;
        this.genericDefinitionManager = genericDefinitionManager;
        this.cucumberDefinitionManager = cucumberDefinitionManager;
        this.testStepService = testStepService;
    }

    /**
     * An exception in one chunk is logged and reported under the TEST export type, and the other
     * chunks carry on. If no chunks come back, it returns before recording elapsed time or
     * exporting the manifest.
     */
    @Override
    public void migrate(ManifestStorage migrationContext, String migrationName, ManifestSession reporter, Set<Project> projects) {
        logger.warn("Starting Tests migration {}", migrationName);
        long start = System.currentTimeMillis();

        List<List<Project>> projectsChunks = XrayCloudMigrationUtil.getProjectsChunks(projects);

        if (projectsChunks.isEmpty()) {
            logger.error("No projects found to migrate");
            return;
        }

        // forEach on a parallel stream returns only after every chunk is done, so the end time
        // below covers all of them.
        projectsChunks.parallelStream()
                .forEach(chunk -> {
                    try {
                        processProjectChunk(chunk, migrationName, migrationContext, reporter);
                    } catch (Exception e) {
                        logger.error("Error processing project chunk", e);
                        reporter.reportError(ExportType.TEST.toString(), "Failed to process project chunk" + chunk);
                    }
                });

        long end = System.currentTimeMillis();
        String took = XrayCloudMigrationUtil.formatElapsedTime(end - start);

        reporter.addElapsedTime(MigrationDataType.TEST.getKey(), end - start);
        XrayCloudMigrationUtil.exportServiceManifest(reporter, ExportType.TEST, migrationContext);
        logger.warn("Finish Tests migration {} Took: {}", migrationName, took);
    }

    /**
     * Collectors.toMap throws IllegalStateException if two projects in the chunk share an id;
     * migrate's per-chunk catch turns that into a chunk error.
     */
    private void processProjectChunk(List<Project> projectChunk,
                                     String migrationName,
                                     ManifestStorage migrationContext,
                                     ManifestSession reporter) {

        logger.warn("{} Projects with Ids {} are being processed on the thread {}\n", projectChunk.size(),
                projectChunk.stream().map(Project::getId).collect(Collectors.toList()),
                Thread.currentThread().getName());
        Map<Long, Project> projectsById = projectChunk.stream()
                .collect(Collectors.toMap(Project::getId, p -> p));

        // Only project ids returned as keys of this map get an export task, so an empty result
        // means nothing is exported for this chunk beyond the warning.
        Map<Long, Set<Long>> issuesPerProject = issueDao.getIssuesByProject(projectsById.keySet());

        if (issuesPerProject.isEmpty()) {
            logger.warn("Projects with Ids {} do not have any test.", projectsById.keySet());
        }

        // Projects within one chunk are exported one after another, since this stream is
        // sequential.
        issuesPerProject.entrySet().stream()
                .map(entry -> {
                    Project project = projectsById.get(entry.getKey());
                    return new ProjectExportContext(
                            project,
                            migrationName,
                            migrationContext,
                            reporter,
                            entry.getValue()
                    );
                })
                .map(TestExportTask::new)
                .forEach(TestExportTask::exportTests);
    }

    /**
     * One instance per project, created and used on a single chunk's thread. retryCount is per
     * instance, so a failing project cannot use up another project's retries.
     */
    private class TestExportTask {
        private final ProjectExportContext projectContext;
        private int retryCount = 0;

        public TestExportTask(ProjectExportContext projectContext) {
            this.projectContext = projectContext;
        }

        /**
         * An empty ref list, from no issues or from issues without versions, logs an error and
         * returns without opening a writer.
         */
        void exportTests() {
            List<MigrationTestRef> migrationTests = collectTestRefs(projectContext.getIssueIds());

            if (migrationTests.isEmpty()) {
                logger.error("Error creating MigrationTestIdBean for project {}", projectContext.getProject().getKey());
                return;
            }

            writeInChunks(migrationTests);
        }

        /**
         * Refs follow the iteration order of the issue-id set, and within one issue the order
         * returned by getVersionIds.
         */
        private List<MigrationTestRef> collectTestRefs(Set<Long> issueIds) {
            return issueIds.stream()
                    .map(this::loadTestRefsForVersion)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }

        /**
         * Yields one ref per version of the issue, each carrying its 1-based position among them.
         * For example, 3 versions give 3 refs with indexes 1, 2 and 3.
         */
        private List<MigrationTestRef> loadTestRefsForVersion(long id) {
            List<Integer> versionIds = testVersionManager.getVersionIds(id);
            return IntStream.range(0, versionIds.size())
                    .mapToObj(index -> new MigrationTestRef(id, versionIds.get(index), index + 1))
                    .collect(Collectors.toList());
        }

        /**
         * Partitioning 120 refs gives pages of 50, 50 and 20. The pages are built once and reused
         * on every retry.
         */
        private void writeInChunks(List<MigrationTestRef> migrationTests) {

            List<List<MigrationTestRef>> chunks = StreamSupport.stream(Iterables.partition(migrationTests, 50).spliterator(), false)
                    .collect(Collectors.toList());


            // The whole export is retried up to 3 times; the counter is reset after a successful run
            boolean success = false;
            while (!isRetryLimitReached() && !success) {
                // Each attempt opens a fresh writer and rewrites every page from the first. An
                // exception from any page, or from closing the writer, fails the whole attempt.
                try (MigrationWriter exportWriter = new MigrationWriter(MigrationDataType.TEST, projectContext)) {
                    chunks.forEach(chunk -> writeChunk(chunk, exportWriter));
                    success = true;
                } catch (Exception ex) {
                    retryCount++;
                    logger.error("Error writing test data for chunk (attempt {}/{})", retryCount, 3, ex);

                    // For example, three consecutive failures bring retryCount to 3. This check
                    // then reports MAJOR severity and returns without another attempt.
                    if (isRetryLimitReached()) {
                        logger.error("Max retries reached for exporting test data");
                        projectContext.report(MigrationDataType.TEST.getKey(), "Failed to export test data after 3 attempts.", ReportSeverity.MAJOR);
                        return;
                    }
                } finally {
                    // The finally block still runs on the early return above, but success is false
                    // there, so the counter keeps its value.
                    if (success) {
                        retryCount = 0;
                    }
                }
            }
        }

        private boolean isRetryLimitReached() {
            return 3 <= retryCount;
        }

        /**
         * Timing covers both bean building and writing. Pages slower than 5000 ms log their issue
         * ids, one per ref, so an issue with several versions appears several times.
         */
        private void writeChunk(List<MigrationTestRef> chunk, MigrationWriter exportWriter) {
            long start = System.currentTimeMillis();
            List<Object> testBeans = buildTestBeans(chunk);
            exportWriter.write(testBeans);
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed > 5000) {
                logger.warn("Exporting test page with ids {} took {} ms", chunk.stream().map(MigrationTestRef::getIssueId).collect(Collectors.toList()), elapsed);
            }
        }

        /**
         * Each distinct issue id is looked up once per page. computeIfAbsent stores nothing when
         * getIssueObject returns null, so refs whose issue cannot be loaded fail the containsKey
         * filter and are dropped. Refs whose version is missing are also dropped, through the
         * nonNull filter.
         */
        private List<Object> buildTestBeans(List<MigrationTestRef> migrationTests) {
            Map<Long, Issue> issueMap = new HashMap<>();
            migrationTests.stream()
                    .map(MigrationTestRef::getIssueId)
                    .forEach(id -> issueMap.computeIfAbsent(id, issueManager::getIssueObject));

            return migrationTests.stream()
                    .filter(testRef -> issueMap.containsKey(testRef.getIssueId()))
                    .map(testRef -> buildTestBean(testRef, issueMap.get(testRef.getIssueId())))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        /**
         * Returns null when the version id no longer resolves. The cucumber pair fills two
         * separate constructor arguments: its key goes third and its value sixth.
         */
        private MigrationTestBean buildTestBean(MigrationTestRef testRef, Issue issue) {
            Optional<TestVersion> versionOpt = testVersionManager.findVersion(testRef.getVersionId());
            if (!versionOpt.isPresent()) {
                return null;
            }

            Pair<String, String> cucumberType = getTestTypePair(testRef, issue, versionOpt.get());

            return new MigrationTestBean(
                    issue.getId(),
                    getVersionKey(versionOpt.get()),
                    cucumberType.getKey(),
                    getTestSteps(testRef, issue),
                    getTestDefinition(testRef, issue),
                    cucumberType.getValue(),
                    getPreconditionIds(testRef, issue),
                    formatDate(versionOpt.get().getUpdatedDate()),
                    buildVersionBean(versionOpt.get(), testRef.getVersionIndex()));
        }

        /**
         * index is the 1-based position carried by the ref, not the version's rank.
         */
        private MigrationTestVersionBean buildVersionBean(TestVersion version, int index) {
            return new MigrationTestVersionBean.Builder()
                    .id(version.getID())
                    .name(version.getName())
                    .rank(version.getRank())
                    .creator(version.getCreator())
                    .createdDate(formatDate(version.getCreatedDate()))
                    .isDefault(version.getIsDefault())
                    .archived((version.getIsArchived()))
                    .index((index))
                    .build();
        }

        /**
         * Dates are exported as epoch milliseconds in decimal text; for example, a Date 1500 ms
         * after the epoch becomes "1500".
         */
        private String formatDate(Date date) {
            return String.valueOf(date.getTime());
        }

        private String getVersionKey(TestVersion version) {
            return testVersionManager.getKey(version);
        }

        /**
         * Non-migratable versions get an empty type and value. Migratable ones take the cucumber
         * definition's type and value, or the UNKNOWN scenario name with an empty value when none
         * is found.
         */
        private Pair<String, String> getTestTypePair(MigrationTestRef testRef, Issue issue, TestVersion version) {
            if (!testVersionManager.isMigratable(version)) {
                return Pair.of("", "");
            }
            return cucumberDefinitionManager.getDefinitionOrDefault(issue.getId(), testRef.getVersionId())
                    .map(bean -> Pair.of(bean.getType(), bean.getValue()))
                    .orElseGet(() -> Pair.of(ScenarioType.UNKNOWN.getName(), ""));
        }

        /**
         * A missing generic definition is exported as an empty string rather than null.
         */
        private String getTestDefinition(MigrationTestRef testRef, Issue issue) {
            return genericDefinitionManager.findDefinition(issue, testRef.getVersionId())
                    .map(GenericDefinitionBean::getValue)
                    .orElse("");
        }

        /**
         * Takes the outward precondition links for this specific version, keeps only the ids
         * returned by getUnarchivedIssues, and renders each as a decimal string.
         */
        private List<String> getPreconditionIds(MigrationTestRef testRef, Issue issue) {
            List<Long> preconditionIds = issueLinkManager.getOutwardPreCondLinkIssues(issue, testRef.getVersionId()).stream()
                    .map(Issue::getId)
                    .collect(Collectors.toList());

            return XrayCloudMigrationUtil.getUnarchivedIssues(preconditionIds).stream()
                    .map(String::valueOf)
                    .collect(Collectors.toList());
        }

        /**
         * An issue version with no step values exports an empty step list.
         */
        private List<MigrationStepBean> getTestSteps(MigrationTestRef testRef, Issue issue) {
            return fieldManager.findStepValues(issue, testRef.getVersionId())
                    .map(TestStepFieldValuesBean::getFieldValuesBeans)
                    .map(this::toStepBeans)
                    .orElseGet(Collections::emptyList);
        }

        private List<MigrationStepBean> toStepBeans(List<FieldValuesBean> fieldValuesBeans) {
            return fieldValuesBeans.stream()
                    .map(this::toStepBean)
                    .collect(Collectors.toList());
        }

        // A step that calls another test only carries the called test's issue id
        private MigrationStepBean toStepBean(FieldValuesBean bean) {
            List<CustomFieldValueBean> fieldValueBeans = bean.getFields();
            // The fallback runs both when no step is found and when getTestCall gives null, since
            // Optional.map turns null into empty. That branch exports step, data and result from
            // native fields, plus custom fields and attachments, with an empty call id.
            return testStepService.getStep(bean.getEntityId())
                    .map(TestStep::getTestCall)
                    .map(call -> new MigrationStepBean(
                            bean.getEntityId(),
                            "",
                            "",
                            "",
                            Collections.emptyList(),
                            Collections.emptyList(),
                            String.valueOf(call.getChildTestIssueId())))
                    .orElseGet(() -> new MigrationStepBean(
                            bean.getEntityId(),
                            fieldManager.getNativeFieldValue(fieldValueBeans, NativeField.STEP),
                            fieldManager.getNativeFieldValue(fieldValueBeans, NativeField.DATA),
                            fieldManager.getNativeFieldValue(fieldValueBeans, NativeField.RESULT),
                            toCustomFieldBeans(fieldValueBeans),
                            XrayCloudMigrationUtil.toAttachmentBeans(bean),
                            ""));
        }

        /**
         * NATIVE fields are left out because step, data and result are exported separately in
         * toStepBean. Each remaining field is converted by its type's toMigrationValue.
         */
        private List<MigrationCustomFieldValueBean> toCustomFieldBeans(List<CustomFieldValueBean> fieldValueBeans) {
            return fieldValueBeans.stream()
                    .filter(f -> f.getCustomField().getType() != CustomFieldType2.NATIVE)
                    .map(f -> f.getCustomField().getType().toMigrationValue(fieldTypeHelper, f))
                    .collect(Collectors.toList());
        }
    }
}
