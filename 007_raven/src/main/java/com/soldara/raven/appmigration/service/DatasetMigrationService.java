/*
 * Exports parameterized-test datasets for a set of Jira projects, one project at a time. For each
 * project, migrate builds a ProjectExportContext and runs a ProjectDatasetMigration. That
 * migration opens one DatasetRowExporter and passes it in turn to four finders: test runs, tests,
 * test plan links and called steps. Each finder collects entity ids, turns them into DatasetKeys
 * through filterDatasets, and hands every key to exportDataset. exportDataset loads the dataset
 * and writes one dataset bean and its row beans to two MigrationWriters. If closing the exporter
 * throws an IOException, the whole project export is repeated, for at most three attempts.
 */
package com.soldara.raven.appmigration.service;

import com.atlassian.jira.project.Project;
import com.soldara.raven.appmigration.MigrationProjectParamListProvider;
import com.soldara.raven.appmigration.ProjectExportContext;
import com.soldara.raven.appmigration.ProjectSet;
import com.soldara.raven.appmigration.ManifestSession;
import com.soldara.raven.appmigration.model.ExportType;
import com.soldara.raven.appmigration.model.MigrationDataType;
import com.soldara.raven.appmigration.export.ManifestStorage;
import com.soldara.raven.appmigration.beans.dataset.MigrationDatasetBean;
import com.soldara.raven.appmigration.beans.dataset.MigrationDatasetRowBean;
import com.soldara.raven.appmigration.beans.dataset.MigrationParameterBean;
import com.soldara.raven.appmigration.export.MigrationWriter;
import com.soldara.raven.dao.DatasetDAO;
import com.soldara.raven.dao.RavenIssueLinkDAO;
import com.soldara.raven.maintenance.IssueDAO;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.ListParamBean;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamValue;
import com.soldara.raven.parameterizedtest.list.bean.ParamTestListBean;
import com.soldara.raven.service.CloudMigrationService;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepManager;
import com.soldara.raven.service.modulartests.TestCallManager;
import com.soldara.raven.util.XrayCloudMigrationUtil;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetMigrationService implements CloudMigrationService
{

    private static final Logger log = LoggerFactory.getLogger(DatasetMigrationService.class);

    private final DatasetDAO datasetDao;
    private final IssueDAO issueDao;
    private final DatasetManager datasetManager;
    private final RavenIssueLinkDAO issueLinkDao;
    private final RavenIssueLinkManager issueLinkManager;
    private final MigrationProjectParamListProvider paramListProvider;
    private final TestRunManager testRunManager;
    private final TestCallManager testCallManager;
    private final TestStepManager testStepManager;

    public DatasetMigrationService(final DatasetDAO datasetDao, final IssueDAO issueDao, final DatasetManager datasetManager, final RavenIssueLinkDAO issueLinkDao,
            final RavenIssueLinkManager issueLinkManager,
            final MigrationProjectParamListProvider paramListProvider, final TestRunManager testRunManager, final TestCallManager testCallManager,
            final TestStepManager testStepManager)
    {
        this.datasetDao = datasetDao;
        this.issueDao = issueDao;
        this.datasetManager = datasetManager;
        this.issueLinkDao = issueLinkDao;
        this.issueLinkManager = issueLinkManager;

        this.paramListProvider = paramListProvider;
        this.testRunManager = testRunManager;
        this.testCallManager = testCallManager;
        this.testStepManager = testStepManager;
    }

    @Override
    public void migrate(final ManifestStorage manifestStorage, final String manifestName, final ManifestSession mainManifest,
            final Set<Project> projectSet)
    {
        log.warn("Starting Dataset migration {}", manifestName);
        final long startTime = System.currentTimeMillis();

        // Built once from all migrated projects and shared by every project run;
        // TestRunDatasetExporter uses it to look up test run ids.
        final ProjectSet projects = ProjectSet.of(projectSet);

        // Projects are handled one after another, and each one gets its own context, exporter and
        // writers.
        projectSet.stream()
                .map(project -> new ProjectExportContext(project, manifestName, manifestStorage, mainManifest))
                .map(ctx -> new ProjectDatasetMigration(ctx, projectSet))
                .forEach(r -> r.run(projects));

        // The elapsed time is only logged here; the service manifest is exported after every
        // project has run.
        final String elapsedTime = XrayCloudMigrationUtil.formatElapsedTime(System.currentTimeMillis() - startTime);
        XrayCloudMigrationUtil.exportServiceManifest(mainManifest, ExportType.DATASET, manifestStorage);
        log.warn("Finished Dataset migration {} Took: {}", manifestName, elapsedTime);
    }


    /**
     * Turns entity ids of one entity type into the keys of the datasets that exist for them. The
     * DAO call is timed, and a warning is logged when it takes more than 30 seconds (30 * 1,000
     * ms).
     */
    private Set<DatasetKey> filterDatasets(final Collection<Long> items, final DatasetEntityType entityType)
    {

        final long start = System.currentTimeMillis();
        final Set<DatasetKey> datasetKeys = this.datasetDao.findDatasetsByIds(items, entityType);
        final long elapsed = System.currentTimeMillis() - start;

        if (elapsed > 30 * 1_000L)
        {
            log.warn("filtering dataset for entity {} with ids {} took {} ms", entityType, items, elapsed);
        }

        return datasetKeys;
    }

    /**
     * Writes datasets for one project. Each dataset becomes one bean on the DATASET writer and any
     * number of beans on the DATASET_ROW writer. Every finder in a project run shares one
     * instance, so all entity types for that project go through the same two writers until close.
     */
    class DatasetRowExporter implements Closeable
    {

        private final MigrationWriter datasetWriter;

        private final MigrationWriter datasetRowWriter;

        /**
         * Ids of the parameter lists being migrated; toParameterBean keeps a list id only when it
         * is in this set.
         */
        private final Set<Integer> ids;

        DatasetRowExporter(final ProjectExportContext projectContext, final Set<Integer> ids)
        {
            this.datasetWriter = new MigrationWriter(MigrationDataType.DATASET, projectContext);
            this.datasetRowWriter = new MigrationWriter(MigrationDataType.DATASET_ROW, projectContext);
            this.ids = Collections.unmodifiableSet(ids);
        }

        public void exportDataset(final DatasetKey key)
        {
            // Datasets the manager does not return for the key are skipped without a log entry.
            datasetManager.findByKey(key).ifPresent(this::writeDataset);
        }

        private void writeDataset(final DatasetBean dataset)
        {
            // If the dataset bean can't be built, neither the dataset nor any of its rows is
            // written.
            final Optional<MigrationDatasetBean> datasetBean = toMigrationDataset(dataset);

            if (!datasetBean.isPresent())
            {
                return;
            }
            datasetWriter.write(datasetBean.get());
            // Simple-parameter rows are written first, then complex-parameter rows, both after the
            // dataset bean.
            writeIndexedParams(dataset);
            writeRowParams(dataset);
        }

        /**
         * Handles complex parameters only. A single builder, holding the dataset id, is reused for
         * every complex row and every value, so each built bean takes whatever parameterId, values
         * and index were set last.
         */
        private void writeRowParams(final DatasetBean dataset)
        {
            // get complex params
            final List<com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow> rowList = dataset.getRows().stream()
                    .filter(x -> x.getDefinition().isComplex()).collect(Collectors.toList());
            final MigrationDatasetRowBean.Builder beanBuilder = new MigrationDatasetRowBean.Builder().datasetId(datasetKeyString(dataset));
            rowList.forEach(row -> writeRow(row, beanBuilder));
        }

        private void writeRow(final com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow complexRow,
                final MigrationDatasetRowBean.Builder beanBuilder)
        {
            // Set once per complex row, before its values are written, so every bean built for
            // this row carries this parameter id.
            beanBuilder.parameterId(String.valueOf(complexRow.getDefinition().getId()));
            complexRow.getValues().forEach(paramValue -> writeValue(paramValue, beanBuilder, complexRow.getDefinition()));
        }

        /**
         * Each value of a complex parameter becomes its own row bean. Its values map has one
         * entry, the definition id cast to int mapped to the value, and its index is the value's
         * own index.
         */
        private void writeValue(final ParamValue value, final MigrationDatasetRowBean.Builder beanBuilder, final ParamDefinition paramDefinition)
        {
            // exporting each column as different rows
            final MigrationDatasetRowBean datasetRowBean = beanBuilder
                    .values(Collections.singletonMap((int) paramDefinition.getId(), value.getValue())).index(value.getIndex()).build();
            datasetRowWriter.write(datasetRowBean);
        }

        private void writeIndexedParams(final DatasetBean dataset)
        {
            // When no simple parameter has any value, maxParamIndex is empty and no indexed rows
            // are written.
            maxParamIndex(dataset).ifPresent(maxIndex -> writeIndexRange(dataset, maxIndex));
        }

        /**
         * Writes one row bean for every index from 0 to maxIndex inclusive, even where no
         * parameter has a value. Example: simple parameter A has values at indexes 0 and 1, and B
         * has values at 0 and 2. Then maxIndex is 2 and three rows are written: 0 → {A:a0, B:b0},
         * 1 → {A:a1, B:""}, 2 → {A:"", B:b2}.
         */
        private void writeIndexRange(final DatasetBean dataset, final int maxIndex)
        {
            IntStream.range(0, maxIndex + 1)
                    .mapToObj(index -> buildIndexedRow(dataset, index))
                    .map(row -> toRowBean(dataset, row))
                    .forEach(datasetRowWriter::write);
        }

        private MigrationDatasetRowBean toRowBean(final DatasetBean dataset, final IndexedRow row)
        {
            return new MigrationDatasetRowBean.Builder().index(row.index)
                    .values(row.values)
                    .datasetId(datasetKeyString(dataset))
                    .build();
        }

        /**
         * Highest value index among the non-complex parameters; this bounds the rows written by
         * writeIndexRange.
         */
        private OptionalInt maxParamIndex(final DatasetBean datasetBean)
        {
            return datasetBean.getRows().stream()
                    .filter(r -> !r.getDefinition().isComplex())
                    .map(com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow::getValues)
                    .flatMap(Collection::stream)
                    .mapToInt(ParamValue::getIndex)
                    .max();
        }

        /**
         * Builds one column entry per simple parameter, keyed by definition id. Collectors.toMap
         * throws IllegalStateException if two simple rows have the same definition id.
         */
        private IndexedRow buildIndexedRow(final DatasetBean dataset, final int index)
        {

            final Map<Integer, String> values = dataset.getRows().stream()
                    .filter(r -> !r.getDefinition().isComplex())
                    .map(row -> valueAt(row, index))
                    .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));

            return new IndexedRow(index, values);
        }

        /**
         * @return a pair of the parameter definition id and its value at the given index, or an empty string
         */
        private Pair<Integer, String> valueAt(final com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow row, final int index)
        {
            // The first non-null value at the index wins; when there is none, the cell becomes an
            // empty string instead of being left out of the map.
            final String columnValue = row.getValues().stream()
                    .filter(v -> v.getIndex() == index)
                    .map(ParamValue::getValue)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse("");
            // The definition id is narrowed from long to int to serve as the map key.
            return Pair.of((int) row.getDefinition().getId(), columnValue);
        }

        /**
         * Builds the dataset bean from its key string, entity-specific fields and the definitions
         * of all rows, both simple and complex. Any exception while building or applying the
         * customizer is caught and logged with the dataset key, and an empty result makes
         * writeDataset skip the dataset.
         */
        private Optional<MigrationDatasetBean> toMigrationDataset(final DatasetBean dataset)
        {
            try
            {
                final MigrationDatasetBean.Builder builder = new MigrationDatasetBean.Builder()
                        .datasetId(datasetKeyString(dataset));
                final Consumer<MigrationDatasetBean.Builder> datasetEntityCustomizer = datasetEntityCustomizer(dataset);

                datasetEntityCustomizer.accept(builder);

                builder.parameters(dataset.getRows().stream().map(row -> row.getDefinition()).map(this::toParameterBean).collect(Collectors.toList()));
                return Optional.of(builder.build());

            }
            catch (final Exception e)
            {
                log.error("There was an error processing dataset {}", dataset.getKey());
            }
            return Optional.empty();
        }

        private MigrationParameterBean toParameterBean(final ParamDefinition param)
        {
            // Every parameter carries id, name, type name and complex flag; only list-type
            // parameters get list data added below.
            final MigrationParameterBean.Builder paramBuilder = new MigrationParameterBean.Builder().id(param.getId())
                    .name(param.getName())
                    .type(param.getTypeInfo().getType().name())
                    .complex(param.isComplex());

            if (param.getTypeInfo().getType() == ParamType.TEXT)
            {
                return paramBuilder.build();
            }

            // A non-TEXT parameter whose type info is not a ListParamBean is still exported, but
            // without list values or list id.
            if (!(param.getTypeInfo() instanceof ListParamBean))
            {
                log.error("Invalid state, list parameter does not have list type info");
                return paramBuilder.build();
            }

            final ListParamBean listParamBean = (ListParamBean)param.getTypeInfo();
            paramBuilder.listValues(listParamBean.getValues());

            // add the list id only when the list is one of the migrated parameter lists
            if (ids.contains(listParamBean.getListId()))
            {
                paramBuilder.listId(String.valueOf(listParamBean.getListId()));
            }

            return paramBuilder.build();
        }

        /**
         * Key string used as the datasetId of the dataset bean and all its row beans. The parts
         * are joined with no separator: entity 42 of type TEST with version 3 gives "42TEST3", and
         * entity 42 of type TEST_RUN gives "42TEST_RUN".
         */
        private String datasetKeyString(final DatasetBean dataset)
        {
            final DatasetKey key = dataset.getKey();
            final DatasetEntityType entityType = key.getEntityType();
            // entity id and entity type, plus the version for tests
            if (DatasetEntityType.TEST.equals(entityType))
            {
                return key.getEntityId() + entityType.name() + key.getVersionId();
            }
            return key.getEntityId() + entityType.name();
        }

        /**
         * @return a consumer that fills the migration bean builder with the data of the dataset's entity
         */
        private Consumer<MigrationDatasetBean.Builder> datasetEntityCustomizer(final DatasetBean dataset)
        {
            // The lookups for link, run, call and step happen now, while the consumer is built;
            // the returned consumer only copies ids into the builder. Both steps run inside the
            // try in toMigrationDataset, so failures in either are caught there.
            final DatasetKey key = dataset.getKey();
            final DatasetEntityType entityType = key.getEntityType();
            final long id = key.getEntityId();

            switch (entityType)
            {
                case TEST:
                    return x -> {
                        x.testIssueId(String.valueOf(id));
                        x.testVersionId(String.valueOf(key.getVersionId()));
                    };
                case TEST_TP:
                    // For TEST_TP the entity id is the test plan–test link id; the link's target
                    // is the test issue and its source is the test plan issue.
                    final Optional<RavenIssueLink> link = issueLinkManager.safeGetIssueLink((int)id, RavenIssueLinkType.TESTPLAN_TEST);
                    if (link.isPresent())
                    {
                        final RavenIssueLink l = link.get();
                        return x -> {
                            x.testIssueId(String.valueOf(l.getTargetIssue()));
                            x.testPlanIssueId(String.valueOf(l.getSourceIssue()));
                        };
                    }
                    else
                    {
                        // With the link missing, the bean is still built and written, with only
                        // the dataset id and parameters set.
                        return x -> log.error("link '{}' not present", id);
                    }
                case TEST_RUN:
                    final TestRun run = testRunManager.getTestRunById((int)id);
                    return b -> b.testRunId(String.valueOf(id)).testExecutionIssueId(String.valueOf(run.getTestExecIssue())).testIssueId(String.valueOf(run.getTestIssueId()));

                case CALLED_STEP:
                    // A called step is resolved through its test call: the parent test, the called
                    // child test, and the step's test version and id.
                    final TestCall call = testCallManager.getTestCall(id);
                    final TestStep testStep = testStepManager.getTestStep(call);
                    return b -> {
                        b.testIssueId(String.valueOf(call.getParentTestIssueId()));
                        b.calledTestIssueId(String.valueOf(call.getChildTestIssueId()));
                        b.testVersionId(String.valueOf(testStep.getTestVersion().getID()));
                        b.stepId(String.valueOf(testStep.getID()));
                    };
                default:
                    // Entity types not listed above produce a bean with no entity fields, and an
                    // error is logged when the consumer is applied.
                    return b -> log.error("Invalid param entity type");
            }
        }

        /**
         * This is the only method in the exporter that declares IOException;
         * ProjectDatasetMigration.run catches that exception as the signal to retry.
         */
        @Override
        public void close() throws IOException
        {
            datasetWriter.close();
            datasetRowWriter.close();
        }

        /**
         * One simple-parameter row: its index and a read-only view of definition id → cell value.
         */
        class IndexedRow
        {
            private final int index;

            private final Map<Integer, String> values;

            IndexedRow(final int index, final Map<Integer, String> values)
            {
                this.index = index;
                this.values = Collections.unmodifiableMap(values);
            }
        }

    }

    class TestPlanDatasetExporter
    {
        private final ProjectExportContext projectContext;
        /**
         * Set by export before exportKeys uses it, so export must run first.
         */
        private DatasetRowExporter datasetVisitor;
        private final Set<Project> projects;

        TestPlanDatasetExporter(final ProjectExportContext projectContext, final Set<Project> projects)
        {
            this.projectContext = projectContext;
            this.projects = Collections.unmodifiableSet(projects);
        }

        public void export(final DatasetRowExporter datasetVisitor)
        {
            this.datasetVisitor = datasetVisitor;
            //Get test plan ids

            final long start = System.currentTimeMillis();

            // Projects with a null id are left out of the project filter passed to the link query.
            final Set<Long> projectIds = this.projects.stream()
                    .map(Project::getId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            // Asks for the test plan–test link ids of the current project, limited to links
            // involving the migrated projects. These ids are the entity ids of TEST_TP datasets.
            final Set<Long> items = issueLinkDao.getTestPlanLinkIds(projectContext.getProject().getId(), projectIds);

            final long elapsed = System.currentTimeMillis() - start;

            // Warns when the link lookup alone takes more than 30 seconds; the dataset filtering
            // is timed separately in filterDatasets.
            if (elapsed > 30 * 1000L)
                log.warn("Getting test plan link ids for project {} took {} ms", projectContext.getProject().getKey(), elapsed);

            exportKeys(filterDatasets(items, DatasetEntityType.TEST_TP));
        }

        private void exportKeys(final Set<DatasetKey> items)
        {
            items.forEach(datasetVisitor::exportDataset);
        }
    }

    class CalledStepDatasetExporter
    {

        private final ProjectExportContext projectContext;
        private DatasetRowExporter datasetVisitor;

        CalledStepDatasetExporter(final ProjectExportContext projectContext)
        {
            this.projectContext = projectContext;
        }

        public void export(final DatasetRowExporter datasetVisitor)
        {
            this.datasetVisitor = datasetVisitor;

            // The DAO returns an Optional collection. An absent or empty collection skips the
            // dataset lookup, so nothing is exported.
            issueDao.findTestCallIds(projectContext.getProject())
                    .filter(CollectionUtils::isNotEmpty)
                    .map(list -> filterDatasets(list, DatasetEntityType.CALLED_STEP))
                    .ifPresent(this::exportKeys);
        }

        private void exportKeys(final Set<DatasetKey> items)
        {
            items.forEach(datasetVisitor::exportDataset);
        }
    }

    class TestDatasetExporter
    {

        private final ProjectExportContext projectContext;
        private DatasetRowExporter datasetVisitor;

        TestDatasetExporter(final ProjectExportContext projectContext)
        {
            this.projectContext = projectContext;
        }

        public void export(final DatasetRowExporter datasetVisitor)
        {
            this.datasetVisitor = datasetVisitor;

            // Archived test issues are removed before the dataset lookup; an absent or empty id
            // collection skips the lookup completely.
            issueDao.findTestIssueIds(projectContext.getProject())
                    .filter(CollectionUtils::isNotEmpty)
                    .map(XrayCloudMigrationUtil::getUnarchivedIssues)
                    .map(list -> filterDatasets(list, DatasetEntityType.TEST))
                    .ifPresent(this::exportKeys);
        }

        private void exportKeys(final Set<DatasetKey> items)
        {
            items.forEach(datasetVisitor::exportDataset);
        }
    }

    class TestRunDatasetExporter
    {

        private final ProjectExportContext projectContext;
        private final ProjectSet projectSet;

        TestRunDatasetExporter(final ProjectExportContext projectContext, final ProjectSet projectSet)
        {
            this.projectContext = projectContext;
            this.projectSet = projectSet;
        }

        public void export(final DatasetRowExporter datasetVisitor)
        {
            // Unlike the other finders, there is no emptiness check here; the ids come from the
            // shared ProjectSet and go straight to filterDatasets.
            final Set<Long> testRunIssues = projectSet.getTestRunIds(projectContext.getProject());
            filterDatasets(testRunIssues, DatasetEntityType.TEST_RUN).forEach(datasetVisitor::exportDataset);
        }
    }

    class ProjectDatasetMigration
    {
        private final ProjectExportContext projectContext;
        private final Set<Project> projects;
        /**
         * Ids of the global parameter lists plus every list of every migrated project. They are
         * computed in the constructor, so each project migration rebuilds the same set.
         */
        private final Set<Integer> ids;

        private int retryCount = 0;

        ProjectDatasetMigration(final ProjectExportContext projectContext, final Set<Project> projects)
        {
            this.projectContext = projectContext;
            this.projects = Collections.unmodifiableSet(projects);

            final Stream<ParamTestListBean> projectLists = paramListProvider.getProjectLists(projects).values()
                    .stream()
                    .flatMap(Collection::stream);
            // ids of the global and the project parameter lists
            ids = Stream.concat(paramListProvider.getGlobalLists().stream(), projectLists)
                    .map(ParamTestListBean::getId)
                    .collect(Collectors.toSet());
        }

        /**
         * All four finders write through one exporter. Test runs go first, then tests, test plans
         * and called steps. The IOException caught here can only come from closing the exporter.
         * The retry then reruns every finder, opens new writers and writes everything again.
         */
        public void run(final ProjectSet projectSet)
        {
            try (final DatasetRowExporter exporter = new DatasetRowExporter(projectContext, ids))
            {
                new TestRunDatasetExporter(projectContext, projectSet).export(exporter);
                new TestDatasetExporter(projectContext).export(exporter);
                new TestPlanDatasetExporter(projectContext, projects).export(exporter);
                new CalledStepDatasetExporter(projectContext).export(exporter);
            }
            catch (final IOException e)
            {
                // Attempt counting: the first failure makes it 1 and recurses, the second makes it
                // 2 and recurses, and the third makes it 3 and gives up. That is at most three
                // attempts per run call.
                retryCount++;
                if (shouldGiveUp())
                {
                    log.error("Max retries reached", e);
                    return;
                }
                log.error("Error exporting datasets, failed {} times", retryCount, e);
                run(projectSet);
            }
            finally
            {
                // Runs as each nested call unwinds, so the count is zero again for the next call
                // to run.
                retryCount = 0;
            }
        }

        private boolean shouldGiveUp()
        {
            return 3 <= retryCount;
        }
    }
}
