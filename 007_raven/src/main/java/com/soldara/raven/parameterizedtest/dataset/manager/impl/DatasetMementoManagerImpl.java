package com.soldara.raven.parameterizedtest.dataset.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.model.parameterizedtests.ParamMemento;
import com.soldara.raven.model.parameterizedtests.ParamMementoIteration;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.Dataset;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow;
import com.soldara.raven.parameterizedtest.dataset.bean.TestRunIterationBean;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoManager;
import com.soldara.raven.repository.parameterizedtests.ParamMementoRepository;
import com.soldara.raven.repository.parameterizedtests.TestRunIterationRepository;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every list "by rank" in this class comes from getIterations.
 */
public class DatasetMementoManagerImpl implements DatasetMementoManager {

    private static final Logger LOG = LoggerFactory.getLogger(DatasetMementoManagerImpl.class);

    private final ActiveObjects activeObjects;
    private final TestRunIterationRepository iterationRepository;
    private final ParamMementoRepository paramMementoRepository;
    private final TestStatusManager statusManager;
    private final DatasetManager datasetManager;

    public DatasetMementoManagerImpl(ActiveObjects activeObjects,
                                     TestRunIterationRepository iterationRepository,
                                     ParamMementoRepository paramMementoRepository,
                                     TestStatusManager statusManager,
                                     DatasetManager datasetManager) {
        this.activeObjects = activeObjects;
        this.iterationRepository = iterationRepository;
        this.paramMementoRepository = paramMementoRepository;
        this.statusManager = statusManager;
        this.datasetManager = datasetManager;
    }

    @Override
    public List<TestRunIteration> getIterations(int testRunId) {
        // Ties in rank go by id so the order repeats across calls.
        return iterationRepository.getByTestRunId(testRunId).stream()
                .sorted(Comparator.comparingInt(TestRunIteration::getRank).thenComparingLong(TestRunIteration::getID))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<TestRunIteration> findIteration(long iterationId) {
        return iterationRepository.findById(iterationId);
    }

    @Override
    public List<DatasetParameter> getIterationParameters(long iterationId) {
        return iterationRepository.getParameters(iterationId);
    }

    @Override
    public List<DatasetParameter> getParameters(int testRunId) {
        // One query per iteration. Values come grouped by iteration, in rank order.
        return getIterations(testRunId).stream()
                .flatMap(it -> getIterationParameters(it.getID()).stream())
                .collect(Collectors.toList());
    }

    @Override
    public List<Long> getRunIterations(int testRunId) {
        return getIterations(testRunId).stream().map(TestRunIteration::getID).collect(Collectors.toList());
    }

    @Override
    public DatasetIteration getIteration(int testRunId, long iterationId) {
        // An iteration of another run counts as not found, so callers get null rather than that
        // iteration.
        return findIteration(iterationId)
                .filter(it -> it.getTestRunId() == testRunId)
                .map(it -> getDatasetIteration(testRunId, it))
                .orElse(null);
    }

    @Override
    public DatasetIteration getDatasetIteration(int testRunId, TestRunIteration iteration) {
        final TestRunStatus status = Optional.ofNullable(statusManager.getStatus(iteration.getStatus()))
                .orElse(NativeTestRunStatus.TODO);
        return new DatasetIteration(iteration.getID(), testRunId, status, getIterationParameters(iteration.getID()));
    }

    @Override
    public List<DatasetParameter> toParameters(DatasetRow row) {
        // Each value gets the parameter's name and its own index as row index. For example, values
        // a at 0 and b at 1 of p give p=a in row 0 and p=b in row 1.
        final String name = row.getParamDefinition().getName();
        return row.getValues().stream()
                .map(value -> new DatasetParameter(name, value.getValue(), value.getIndex()))
                .collect(Collectors.toList());
    }

    @Override
    public List<DatasetParameter> getDatasetParameters(TestCall call) {
        // Empty when no dataset is stored under the call's CALLED_STEP key. Otherwise the dataset
        // is resolved before its rows are read.
        return datasetManager.findByKey(DatasetKey.of(call.getID(), DatasetEntityType.CALLED_STEP))
                .map(datasetManager::resolve)
                .map(this::rowParameters)
                .orElseGet(Collections::emptyList);
    }

    @Override
    public Pair<Integer, List<TestRunIteration>> createIteration(TestRun testRun, int index,
                                                                 List<DatasetParameter> parameters) {
        // Every parameter is rebuilt with the given index, so its own row index is ignored.
        // Parameters the repository cannot store are dropped.
        final List<ParamMemento> mementos = parameters.stream()
                .map(p -> paramMementoRepository.create(new DatasetParameter(p.getName(), p.getValue(), index)))
                .flatMap(Optional::stream)
                .collect(Collectors.toList());
        // At most one iteration is created. The list is empty when the repository creates none.
        final List<TestRunIteration> created = iterationRepository
                .create(testRun.getID(), mementos, NativeTestRunStatus.TODO.getId(), index)
                .map(Collections::singletonList)
                .orElseGet(Collections::emptyList);
        return Pair.of(index, created);
    }

    @Override
    public void saveIterations(int testRunId, List<TestRunIteration> iterations) {
        // Only non-null iterations of the given run are saved. The rest are skipped without
        // notice.
        iterations.stream()
                .filter(Objects::nonNull)
                .filter(it -> it.getTestRunId() == testRunId)
                .forEach(TestRunIteration::save);
    }

    @Override
    public void updateIterationIndex(int index, long iterationId) {
        // An unknown id is ignored.
        findIteration(iterationId).ifPresent(iteration -> {
            iteration.setRank(index);
            iteration.save();
        });
    }

    @Override
    public void updateIterationStatus(TestRunIteration iteration, TestRunStatus status, boolean notify) {
        LOG.debug("Iteration {} of run {} gets status {} (notify: {})", iteration.getID(), iteration.getTestRunId(),
                status.getId(), notify);
        iteration.setStatus(status.getId());
        iteration.save();
    }

    @Override
    public void deleteIterations(TestRun testRun, List<TestRunIterationBean> iterations) {
        // Beans whose iteration no longer exists, or belongs to another run, are skipped.
        final List<TestRunIteration> toDelete = iterations.stream()
                .map(bean -> findIteration(bean.getId()))
                .flatMap(Optional::stream)
                .filter(it -> it.getTestRunId() == testRun.getID())
                .collect(Collectors.toList());
        delete(toDelete);
    }

    @Override
    public void deleteByTestRunIds(Collection<Integer> testRunIds) {
        // Null and repeated run ids are dropped so no run's iterations are collected twice.
        delete(testRunIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .flatMap(id -> iterationRepository.getByTestRunId(id).stream())
                .collect(Collectors.toList()));
    }

    @Override
    public void syncDataset(Dataset dataset, TestRun testRun) {
        // A TreeMap keeps rows in ascending row index. A null, content-less or empty dataset
        // leaves it empty, so every existing iteration is deleted below.
        final Map<Integer, List<DatasetParameter>> rows = new TreeMap<>();
        if (dataset != null && dataset.getContent() != null && !dataset.isEmpty()) {
            // Rebuilds each row from the per-parameter columns by grouping values on row index.
            rowParameters(datasetManager.resolve(dataset.getContent()))
                    .forEach(p -> rows.computeIfAbsent(p.getRowIndex(), i -> new ArrayList<>()).add(p));
        }
        // Iterations that no row matches stay here and are deleted at the end. Insertion follows
        // rank then id, so the lowest-ranked equal iteration is matched first.
        final Map<TestRunIteration, Map<String, String>> existing = new LinkedHashMap<>();
        for (TestRunIteration iteration : getIterations(testRun.getID())) {
            existing.put(iteration, valuesOf(getIterationParameters(iteration.getID())));
        }
        final List<TestRunIteration> created = new ArrayList<>();
        for (Map.Entry<Integer, List<DatasetParameter>> row : rows.entrySet()) {
            // Matching compares name-to-value maps and ignores order and index. For example, {a=1,
            // b=2} at row 3 matches an iteration at rank 0 with the same values and moves it to
            // rank 3.
            final Map<String, String> values = valuesOf(row.getValue());
            final Optional<TestRunIteration> match = existing.entrySet().stream()
                    .filter(e -> e.getValue().equals(values))
                    .map(Map.Entry::getKey)
                    .findFirst();
            if (match.isPresent()) {
                // Removed at once so two equal rows never claim the same iteration. The second row
                // gets a new one.
                existing.remove(match.get());
                updateIterationIndex(row.getKey(), match.get().getID());
            } else {
                created.addAll(createIteration(testRun, row.getKey(), row.getValue()).getValue());
            }
        }
        // Deletion comes before saving the created iterations, as createIteration's contract
        // requires.
        delete(new ArrayList<>(existing.keySet()));
        saveIterations(testRun.getID(), created);
    }

    /**
     * Flattens all parameter columns into one list of row-indexed values.
     */
    private List<DatasetParameter> rowParameters(DatasetBean dataset) {
        return dataset.getRows().stream()
                .flatMap(row -> toParameters(row).stream())
                .collect(Collectors.toList());
    }

    private static Map<String, String> valuesOf(List<DatasetParameter> parameters) {
        // A TreeMap makes equality independent of parameter order. A repeated name keeps its last
        // value.
        final Map<String, String> values = new TreeMap<>();
        parameters.forEach(p -> values.put(p.getName(), p.getValue()));
        return values;
    }

    private void delete(List<TestRunIteration> iterations) {
        // An empty list also skips the cleanup of unused param mementos.
        if (iterations.isEmpty()) {
            return;
        }
        for (TestRunIteration iteration : iterations) {
            // The ParamMementoIteration rows of each iteration are deleted first, one query per
            // iteration, so none refers to a removed iteration.
            activeObjects.delete(activeObjects.find(ParamMementoIteration.class,
                    Query.select().where("ITERATION_ID = ?", iteration.getID())));
        }
        activeObjects.delete(iterations.toArray(new TestRunIteration[0]));
        // Runs last, after the iterations and their ParamMementoIteration rows are gone. The
        // repository decides which mementos are unused.
        paramMementoRepository.deleteUnusedParamMementos();
    }
}
