package com.soldara.raven.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.model.parameterizedtests.EntityDatasetSize;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.model.parameterizedtests.ParamListLinkDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListOptDBBean;
import com.soldara.raven.model.parameterizedtests.SelectedValueDBBean;
import com.soldara.raven.parameterizedtest.dataset.bean.Dataset;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIterationCount;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParam;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRelations;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow;
import com.soldara.raven.parameterizedtest.dataset.bean.IssueLinkHelper;
import com.soldara.raven.parameterizedtest.dataset.bean.ListParamBean;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamValue;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetHierarchyHelper;
import com.soldara.raven.repository.parameterizedtests.EntityDatasetRepository;
import com.soldara.raven.repository.parameterizedtests.ParamListLinkRepository;
import com.soldara.raven.repository.parameterizedtests.ParamRepository;
import com.soldara.raven.repository.parameterizedtests.ParamTestListOptRepository;
import com.soldara.raven.repository.parameterizedtests.ParamTestListRepository;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.ParamTypeManager;
import com.soldara.raven.util.OperationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Datasets stored as parameters ({@link ParamDBBean}) with their selected values ({@link SelectedValueDBBean}),
 * list parameters linked to their list ({@link ParamListLinkDBBean}), and the counts of each stored dataset
 * ({@link EntityDatasetSize}). A stored count marks a stored dataset, an empty one included: an entity with a
 * stored dataset does not inherit. A test run without one inherits the dataset of its test in the test plan or
 * else of its test (version); a test in a test plan inherits that of its test.
 * <p>
 * Iterations: the values of a non-combinatorial parameter are indexed by row; every row is combined with
 * every value of each combinatorial parameter.
 */
public class DatasetManagerImpl implements DatasetManager {

    private static final Logger LOG = LoggerFactory.getLogger(DatasetManagerImpl.class);

    /** The most parameters of a dataset, as the dataset and iteration imports check it. */
    private static final int MAX_PARAMETERS = 20;

    /** Inheritance goes at most test run, test in a test plan, test. */
    private static final int MAX_INHERITANCE_DEPTH = 3;

    private static final String PARAMS_OF_ENTITY = ParamDBBean.ENTITY_ID + " = ? AND "
            + ParamDBBean.PARAM_ENTITY_TYPE + " = ? AND ";
    private static final String BY_PARAM = "PARAM_ID = ?";

    private final ActiveObjects activeObjects;
    private final ParamTypeManager paramTypeManager;
    private final ParamRepository paramRepository;
    private final ParamListLinkRepository paramListLinkRepository;
    private final ParamTestListRepository listRepository;
    private final ParamTestListOptRepository optRepository;
    private final EntityDatasetRepository entityDatasetRepository;
    private final DatasetHierarchyHelper hierarchyHelper;

    public DatasetManagerImpl(ActiveObjects activeObjects,
                              ParamTypeManager paramTypeManager,
                              ParamRepository paramRepository,
                              ParamListLinkRepository paramListLinkRepository,
                              ParamTestListRepository listRepository,
                              ParamTestListOptRepository optRepository,
                              EntityDatasetRepository entityDatasetRepository,
                              DatasetHierarchyHelper hierarchyHelper) {
        this.activeObjects = activeObjects;
        this.paramTypeManager = paramTypeManager;
        this.paramRepository = paramRepository;
        this.paramListLinkRepository = paramListLinkRepository;
        this.listRepository = listRepository;
        this.optRepository = optRepository;
        this.entityDatasetRepository = entityDatasetRepository;
        this.hierarchyHelper = hierarchyHelper;
    }

    @Override
    public boolean exists(DatasetKey key) {
        // An entity has a stored dataset when a stored count is present, even a count of zero, or
        // when it has any parameter. An empty dataset saved with a count therefore exists and
        // stops inheritance.
        return key != null && (entityDatasetRepository.findDatasetSize(key).isPresent() || findParams(key).length > 0);
    }

    @Override
    public Dataset getDataset(DatasetKey key) {
        // With no own or inherited dataset the key is read as its own source, which gives a
        // dataset without rows.
        final DatasetKey source = findSourceKeys(Collections.singleton(key)).getOrDefault(key, key);
        final DatasetBean content = readDataset(source);
        return new Dataset(countIterations(content), content);
    }

    @Override
    public OperationResult<DatasetBean> getRows(DatasetKey key) {
        try {
            return OperationResult.success(readDataset(key));
        } catch (RuntimeException e) {
            LOG.error("The dataset {} could not be read", key, e);
            return OperationResult.fail("The dataset could not be read: " + e.getMessage(), e);
        }
    }

    @Override
    public Optional<DatasetBean> findByKey(DatasetKey key) {
        return exists(key) ? Optional.of(readDataset(key)) : Optional.empty();
    }

    @Override
    public Datasets getDatasets(Set<DatasetKey> keys) {
        final Map<DatasetKey, DatasetBean> datasets = new LinkedHashMap<>();
        final Map<DatasetKey, DatasetBean> read = new HashMap<>();
        // Keys without a stored dataset of their own or inherited are left out of the result. The
        // cache reads each source once, however many keys inherit it.
        findSourceKeys(keys).forEach((key, source) ->
                datasets.put(key, read.computeIfAbsent(source, this::readDataset)));
        return new Datasets(datasets);
    }

    @Override
    public IterationCounts getIterationCounts(Set<DatasetKey> keys) {
        final Map<DatasetKey, DatasetIterationCount> counts = new LinkedHashMap<>();
        final Map<DatasetKey, DatasetIterationCount> read = new HashMap<>();
        // Each shared source is counted once. A stored count is used when present, so the rows are
        // usually not read.
        findSourceKeys(keys).forEach((key, source) ->
                counts.put(key, read.computeIfAbsent(source, this::storedCount)));
        return new IterationCounts(counts);
    }

    @Override
    public DatasetIterationCount countIterations(DatasetBean dataset) {
        if (dataset == null || dataset.getRows().isEmpty()) {
            return DatasetIterationCount.EMPTY;
        }
        return new DatasetIterationCount(countIterations(dataset.getRows()), dataset.getRows().size());
    }

    @Override
    public DatasetBean resolve(DatasetBean dataset) {
        if (dataset == null || dataset.getRows().isEmpty()) {
            return dataset;
        }
        final List<DatasetRow> rows = dataset.getRows();
        // A combinatorial parameter without values takes no part in the product, so it cannot turn
        // the iteration count to zero. It gets "" in every iteration.
        final List<DatasetRow> combinatorial = rows.stream()
                .filter(row -> isCombinatorial(row) && !row.getValues().isEmpty())
                .collect(Collectors.toList());
        final int baseRows = countBaseRows(rows);
        final List<List<ParamValue>> combinatorialValues = combinatorial.stream()
                .map(DatasetManagerImpl::sortedValues)
                .collect(Collectors.toList());
        // The product of the value counts, e.g. sizes 2 and 3 give 6. multiplyExact throws
        // ArithmeticException instead of wrapping on overflow.
        final int combinations = combinatorialValues.stream().mapToInt(List::size).reduce(1, Math::multiplyExact);

        final Map<DatasetRow, List<ParamValue>> values = new LinkedHashMap<>();
        rows.forEach(row -> values.put(row, new ArrayList<>()));
        final Map<DatasetRow, Map<Integer, String>> valuesByIndex = new HashMap<>();
        rows.stream()
                .filter(row -> !isCombinatorial(row))
                .forEach(row -> valuesByIndex.put(row, indexValues(row)));

        // Iterations are numbered with the base row outermost and the combination inner. Two base
        // rows with combinatorial sizes 2 and 3 give 12 iterations, where iterations 0 to 5 use
        // base row 0.
        int iteration = 0;
        for (int baseRow = 0; baseRow < baseRows; baseRow++) {
            for (int combination = 0; combination < combinations; combination++) {
                final Map<DatasetRow, String> combined = combine(combinatorial, combinatorialValues, combination);
                for (DatasetRow row : rows) {
                    // A non-combinatorial parameter with no value at the base row's index gets "".
                    final String value = isCombinatorial(row)
                            ? combined.getOrDefault(row, "")
                            : valuesByIndex.get(row).getOrDefault(baseRow, "");
                    values.get(row).add(new ParamValue(value, iteration));
                }
                iteration++;
            }
        }
        final List<DatasetRow> resolved = rows.stream()
                .map(row -> new DatasetRow(row.getParamDefinition(), values.get(row)))
                .collect(Collectors.toList());
        // Each value is now indexed by iteration, not by row, and every parameter has exactly one
        // value per iteration.
        return new DatasetBean(resolved, dataset.getKey());
    }

    @Override
    public DatasetBean resolveDatasetBean(DatasetBean content) {
        return resolve(content);
    }

    @Override
    public DefaultDataset buildDefaultDataset(DatasetKey key) {
        // The rows of the dataset the parent holds, own or inherited, are copied without parameter
        // ids so that saving them creates new parameters. With no parent the default has no rows.
        final List<DatasetRow> rows = findParentKey(key)
                .map(parent -> findSourceKeys(Collections.singleton(parent)).getOrDefault(parent, parent))
                .map(this::readDataset)
                .map(DatasetBean::getRows)
                .orElseGet(Collections::emptyList)
                .stream()
                .map(this::withoutId)
                .collect(Collectors.toList());
        return new DefaultDataset(new DatasetBean(rows, key));
    }

    @Override
    public OperationResult<DatasetBean> saveDataset(DatasetKey key, DatasetBean dataset) {
        // A null or empty dataset still replaces the stored one. It stores an empty dataset with
        // its count, which stops inheritance.
        final List<DatasetRow> rows = dataset == null ? Collections.emptyList() : dataset.getRows();
        final Optional<String> invalid = findInvalidRow(rows);
        // Rows are checked before the transaction, so an invalid dataset leaves the stored one
        // untouched.
        if (invalid.isPresent()) {
            return OperationResult.fail(invalid.get());
        }
        try {
            // Delete, store and count run in one transaction: a failure in any row rolls back the
            // deletion too.
            final DatasetBean stored = activeObjects.executeInTransaction(() -> {
                deleteParams(key);
                for (DatasetRow row : rows) {
                    storeRow(key, row);
                }
                // Read back so the result carries the new ids and the stored count matches what
                // was stored.
                final DatasetBean read = readDataset(key);
                entityDatasetRepository.saveIterationCount(key, countIterations(read));
                return read;
            });
            return OperationResult.success(stored);
        } catch (RuntimeException e) {
            LOG.error("The dataset {} could not be saved", key, e);
            return OperationResult.fail("The dataset could not be saved: " + e.getMessage(), e);
        }
    }

    @Override
    public void save(DatasetKey key, DatasetBean dataset) {
        saveDataset(key, dataset).logIfFailed(LOG);
    }

    @Override
    public boolean deleteDataset(DatasetKey key) {
        // Taken before deleting, as afterwards the key no longer exists.
        final boolean stored = exists(key);
        deleteParams(key);
        Optional<EntityDatasetSize> size = entityDatasetRepository.findDatasetSize(key);
        // Looked up again after each delete, so every stored count of the key goes, not just the
        // first.
        while (size.isPresent()) {
            activeObjects.delete(size.get());
            size = entityDatasetRepository.findDatasetSize(key);
        }
        return stored;
    }

    @Override
    public int getMaxParameters() {
        return MAX_PARAMETERS;
    }

    // ---- reading

    private ParamDBBean[] findParams(DatasetKey key) {
        final Long subEntityId = key.getParameterizedTestId();
        // A parameter without a sub-entity is matched with IS NULL, since "= ?" with null matches
        // no row in SQL.
        final Query query = subEntityId == null
                ? Query.select().where(PARAMS_OF_ENTITY + ParamDBBean.SUB_ENTITY_ID + " IS NULL",
                        key.getEntityId(), key.getEntityType().name())
                : Query.select().where(PARAMS_OF_ENTITY + ParamDBBean.SUB_ENTITY_ID + " = ?",
                        key.getEntityId(), key.getEntityType().name(), subEntityId);
        // Id breaks ties between equal ranks so the row order stays the same between reads.
        return activeObjects.find(ParamDBBean.class, query.order(ParamDBBean.RANK + " ASC, " + ParamDBBean.ID + " ASC"));
    }

    private DatasetBean readDataset(DatasetKey key) {
        final List<DatasetRow> rows = Arrays.stream(findParams(key))
                .map(this::toRow)
                .collect(Collectors.toList());
        return new DatasetBean(rows, key);
    }

    private DatasetRow toRow(ParamDBBean param) {
        final List<ParamValue> values = Arrays.stream(findValues(param))
                .map(value -> new ParamValue(value.getOption() != null ? value.getOption().getValue() : value.getValue(),
                        value.getRank()))
                .collect(Collectors.toList());
        final ParamDefinition definition = new ParamDefinition(param.getID(), param.getName(), param.getRank(),
                param.getIsCombinatorial(), typeInfoOf(param));
        return new DatasetRow(definition, values);
    }

    private SelectedValueDBBean[] findValues(ParamDBBean param) {
        return activeObjects.find(SelectedValueDBBean.class,
                Query.select().where(BY_PARAM, param.getID()).order(SelectedValueDBBean.RANK + " ASC"));
    }

    /**
     * A list parameter gives its list and options; a list of the parameter's own has no id. A list parameter
     * whose list is gone is read as text.
     */
    private IssueLinkHelper typeInfoOf(ParamDBBean param) {
        if (param.getType() != ParamType.LIST) {
            return new IssueLinkHelper(ParamType.TEXT);
        }
        return findList(param)
                .<IssueLinkHelper>map(list -> new ListParamBean(
                        list.getCreationScope() == CreationScope.PARAMETER_AD_HOC ? null : list.getID(),
                        optRepository.findByListId(list.getID()).stream()
                                .map(ParamTestListOptDBBean::getValue)
                                .collect(Collectors.toList())))
                .orElseGet(() -> new IssueLinkHelper(ParamType.TEXT));
    }

    private Optional<ParamTestListDBBean> findList(ParamDBBean param) {
        // The first link that still points to a list is used. A missing list reads the parameter
        // as text.
        return Arrays.stream(activeObjects.find(ParamListLinkDBBean.class, Query.select().where(BY_PARAM, param.getID())))
                .map(ParamListLinkDBBean::getParamTestList)
                .filter(Objects::nonNull)
                .findFirst();
    }

    /** The counts of the stored dataset: the stored counts, or counted from its parameters. */
    private DatasetIterationCount storedCount(DatasetKey key) {
        return entityDatasetRepository.findDatasetSize(key)
                .map(size -> new DatasetIterationCount(size.getIterationSize(), size.getParameterSize()))
                .orElseGet(() -> countIterations(readDataset(key)));
    }

    // ---- inheritance

    /**
     * For each key that has a stored dataset, of its own or inherited, the key of the dataset that holds it.
     * Keys without any are left out.
     */
    private Map<DatasetKey, DatasetKey> findSourceKeys(Set<DatasetKey> keys) {
        final Map<DatasetKey, DatasetKey> sources = new LinkedHashMap<>();
        Map<DatasetKey, DatasetKey> pending = new LinkedHashMap<>();
        for (DatasetKey key : keys) {
            if (key != null) {
                pending.put(key, key);
            }
        }
        // Round 0 checks the keys themselves and each further round moves one level up. The bound
        // stops a cycle of parents from looping forever.
        for (int depth = 0; depth <= MAX_INHERITANCE_DEPTH && !pending.isEmpty(); depth++) {
            final Map<DatasetKey, DatasetKey> next = new LinkedHashMap<>();
            final Set<DatasetKey> missing = new LinkedHashSet<>();
            pending.forEach((key, candidate) -> {
                if (exists(candidate)) {
                    sources.put(key, candidate);
                } else {
                    // Keys without a dataset are gathered so their parents are looked up in one
                    // batch per round.
                    missing.add(candidate);
                }
            });
            final Map<DatasetKey, DatasetKey> parents = findParentKeys(missing);
            pending.forEach((key, candidate) -> {
                final DatasetKey parent = parents.get(candidate);
                // A parent equal to its child is skipped, so it can never be queued again.
                if (!sources.containsKey(key) && parent != null && !parent.equals(candidate)) {
                    next.put(key, parent);
                }
            });
            pending = next;
        }
        return sources;
    }

    private Optional<DatasetKey> findParentKey(DatasetKey key) {
        return Optional.ofNullable(findParentKeys(Collections.singleton(key)).get(key));
    }

    /**
     * The parents of the keys: a test run's dataset comes from its test in the test plan when the run's test
     * execution is in one test plan holding the test with a dataset, else from its test; a test in a test
     * plan's from its test.
     */
    private Map<DatasetKey, DatasetKey> findParentKeys(Set<DatasetKey> keys) {
        final Map<DatasetKey, DatasetKey> parents = new HashMap<>();
        final Set<Long> testRunIds = entityIds(keys, DatasetEntityType.TEST_RUN);
        final Set<Long> testPlanTestIds = entityIds(keys, DatasetEntityType.TEST_TP);
        if (!testRunIds.isEmpty()) {
            final Map<DatasetKey, DatasetKey> fromTestPlan = hierarchyHelper.getTestRunDatasets(testRunIds).getRelations();
            // Only runs that no test-plan relation covers are looked up through their test.
            final Set<Long> withoutTestPlan = testRunIds.stream()
                    .filter(id -> !fromTestPlan.containsKey(DatasetKey.of(id, DatasetEntityType.TEST_RUN)))
                    .collect(Collectors.toSet());
            final Map<DatasetKey, DatasetKey> fromTest = withoutTestPlan.isEmpty()
                    ? Collections.emptyMap()
                    : hierarchyHelper.getTestDatasets(withoutTestPlan).getRelations();
            // Test-plan parents go in first; addParents never overwrites a key already given a
            // parent.
            addParents(parents, keys, DatasetEntityType.TEST_RUN, fromTestPlan);
            addParents(parents, keys, DatasetEntityType.TEST_RUN, fromTest);
        }
        if (!testPlanTestIds.isEmpty()) {
            addParents(parents, keys, DatasetEntityType.TEST_TP,
                    hierarchyHelper.getTestPlanTestDatasets(testPlanTestIds).getRelations());
        }
        return parents;
    }

    private static Set<Long> entityIds(Set<DatasetKey> keys, DatasetEntityType type) {
        return keys.stream()
                .filter(key -> key.getEntityType() == type)
                .map(DatasetKey::getEntityId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The relations are keyed by entity id and type only; the parent with a stored dataset is preferred. */
    private void addParents(Map<DatasetKey, DatasetKey> parents, Set<DatasetKey> keys, DatasetEntityType type,
                            Map<DatasetKey, DatasetKey> relations) {
        if (relations.isEmpty()) {
            return;
        }
        final Map<Long, List<DatasetKey>> byEntity = new HashMap<>();
        // Several parents may share a child entity id; the first candidate with a stored dataset
        // wins, else the first one.
        relations.forEach((child, parent) -> byEntity.computeIfAbsent(child.getEntityId(), id -> new ArrayList<>()).add(parent));
        keys.stream()
                .filter(key -> key.getEntityType() == type && !parents.containsKey(key))
                .forEach(key -> Optional.ofNullable(byEntity.get(key.getEntityId()))
                        .flatMap(candidates -> candidates.stream()
                                .filter(this::exists)
                                .findFirst()
                                .or(() -> candidates.stream().findFirst()))
                        .ifPresent(parent -> parents.put(key, parent)));
    }

    // ---- iterations

    private static boolean isCombinatorial(DatasetRow row) {
        return row.getParamDefinition() != null && row.getParamDefinition().isCombinatorial();
    }

    /** The rows of the non-combinatorial parameters: one when there are none. */
    private static int countBaseRows(List<DatasetRow> rows) {
        // Rows are counted as the highest index plus one. Indexes 0, 1 and 4 give 5 base rows, and
        // the gaps read as "".
        final List<DatasetRow> plain = rows.stream()
                .filter(row -> !isCombinatorial(row))
                .collect(Collectors.toList());
        if (plain.isEmpty()) {
            return 1;
        }
        return plain.stream()
                .flatMap(row -> row.getValues().stream())
                .mapToInt(value -> value.getIndex() + 1)
                .max()
                .orElse(0);
    }

    private static int countIterations(List<DatasetRow> rows) {
        final int combinations = rows.stream()
                .filter(row -> isCombinatorial(row) && !row.getValues().isEmpty())
                .mapToInt(row -> row.getValues().size())
                .reduce(1, Math::multiplyExact);
        // Throws ArithmeticException when the count does not fit an int.
        return Math.multiplyExact(countBaseRows(rows), combinations);
    }

    private static Map<Integer, String> indexValues(DatasetRow row) {
        final Map<Integer, String> byIndex = new HashMap<>();
        // On a duplicate index the first value wins.
        row.getValues().forEach(value -> byIndex.putIfAbsent(value.getIndex(), value.getValue()));
        return byIndex;
    }

    /** The values of the combinatorial parameters in the combination with the number; the first varies slowest. */
    private static Map<DatasetRow, String> combine(List<DatasetRow> combinatorial, List<List<ParamValue>> combinatorialValues,
                                                   int combination) {
        final Map<DatasetRow, String> combined = new HashMap<>();
        int rest = combination;
        // Walks from the last parameter, so the last varies fastest. With sizes 2 and 3,
        // combination 4 gives 4 % 3 = 1 for the last, then 1 % 2 = 1 for the first.
        for (int i = combinatorial.size() - 1; i >= 0; i--) {
            final List<ParamValue> values = combinatorialValues.get(i);
            // Positions in the index-sorted list are used, not the stored indexes.
            combined.put(combinatorial.get(i), values.get(rest % values.size()).getValue());
            rest /= values.size();
        }
        return combined;
    }

    private static List<ParamValue> sortedValues(DatasetRow row) {
        return row.getValues().stream()
                .sorted(Comparator.comparingInt(ParamValue::getIndex))
                .collect(Collectors.toList());
    }

    // ---- writing

    /**
     * A message for the first row that cannot be stored: one without a parameter, or a list parameter whose
     * list does not exist.
     */
    private Optional<String> findInvalidRow(List<DatasetRow> rows) {
        // Null rows are rejected here, because storeRow reads the definition without a check.
        if (rows.stream().anyMatch(row -> row == null || row.getParamDefinition() == null)) {
            return Optional.of("A row of the dataset has no parameter.");
        }
        return rows.stream()
                .map(DatasetRow::getParamDefinition)
                .filter(definition -> definition.getTypeInfo() instanceof ListParamBean)
                .filter(definition -> !hasOwnList((ListParamBean) definition.getTypeInfo()))
                .filter(definition -> !listRepository.findById(((ListParamBean) definition.getTypeInfo()).getListId()).isPresent())
                .map(definition -> "The list " + ((ListParamBean) definition.getTypeInfo()).getListId()
                        + " of the parameter " + definition.getName() + " does not exist.")
                .findFirst();
    }

    private void storeRow(DatasetKey key, DatasetRow row) {
        final ParamDefinition definition = row.getParamDefinition();
        // A parameter without type information is stored as text.
        final IssueLinkHelper typeInfo = definition.getTypeInfo() == null
                ? new IssueLinkHelper(ParamType.TEXT) : definition.getTypeInfo();
        final DatasetParam datasetParam = DatasetParam.create(definition, key);
        final ParamDBBean param;
        final Map<String, ParamTestListOptDBBean> options;
        if (typeInfo instanceof ListParamBean && hasOwnList((ListParamBean) typeInfo)) {
            param = createWithOwnList(datasetParam, (ListParamBean) typeInfo);
            options = optionsOf(findList(param));
        } else {
            param = typeInfo.getType().createParam(paramTypeManager, datasetParam)
                    .orElseThrow(() -> new IllegalStateException("The parameter " + definition.getName() + " could not be stored."));
            options = param.getType() == ParamType.LIST ? optionsOf(findList(param)) : Collections.emptyMap();
        }
        for (ParamValue value : row.getValues()) {
            // A value equal to an option's value is stored as a reference to that option, else as
            // plain text. A null value is always stored as text.
            final ParamTestListOptDBBean option = value.getValue() == null ? null : options.get(value.getValue());
            if (option != null) {
                paramRepository.addSelectedOption(param, value.getIndex(), option);
            } else {
                paramRepository.addSelectedValue(param, value.getIndex(), value.getValue());
            }
        }
    }

    /** A list of the parameter's own has no id (-1 stands for none as well). */
    private static boolean hasOwnList(ListParamBean listInfo) {
        // The null check comes first, so the comparison with -1 never unboxes null.
        return listInfo.getListId() == null || listInfo.getListId() == -1;
    }

    /** A list parameter with a list of its own: the list is made with its options and linked to the parameter. */
    private ParamDBBean createWithOwnList(DatasetParam datasetParam, ListParamBean listInfo) {
        final ParamDBBean param = paramTypeManager.createParam(datasetParam, null)
                .orElseThrow(() -> new IllegalStateException("The parameter " + datasetParam + " could not be stored."));
        final ParamTestListDBBean list = listRepository.createAdHocList(param.getName(), param.getID());
        // Duplicate option values are dropped, and the rank is the position after that, e.g. a, b,
        // a gives a=0, b=1.
        final List<String> values = listInfo.getValues().stream().distinct().collect(Collectors.toList());
        for (int rank = 0; rank < values.size(); rank++) {
            optRepository.create(values.get(rank), rank, list.getID());
        }
        paramListLinkRepository.createLink(param.getID(), list.getID());
        // The type is set only after the list and link exist, as the parameter was created with no
        // type.
        param.setType(ParamType.LIST);
        param.save();
        return param;
    }

    private Map<String, ParamTestListOptDBBean> optionsOf(Optional<ParamTestListDBBean> list) {
        return list.map(l -> optRepository.findByListId(l.getID()).stream()
                        .collect(Collectors.toMap(ParamTestListOptDBBean::getValue, Function.identity(), (a, b) -> a)))
                .orElseGet(Collections::emptyMap);
    }

    /** Deletes the stored parameters of the key with their values, links and the lists of their own. */
    private void deleteParams(DatasetKey key) {
        for (ParamDBBean param : findParams(key)) {
            final SelectedValueDBBean[] values = findValues(param);
            if (values.length > 0) {
                activeObjects.delete(values);
            }
            final ParamListLinkDBBean[] links = activeObjects.find(ParamListLinkDBBean.class,
                    Query.select().where(BY_PARAM, param.getID()));
            // Own lists are collected before the links go, since a list is only reached through
            // its link.
            final List<ParamTestListDBBean> ownLists = Arrays.stream(links)
                    .map(ParamListLinkDBBean::getParamTestList)
                    .filter(Objects::nonNull)
                    .filter(list -> list.getCreationScope() == CreationScope.PARAMETER_AD_HOC)
                    .collect(Collectors.toList());
            if (links.length > 0) {
                activeObjects.delete(links);
            }
            for (ParamTestListDBBean list : ownLists) {
                // An own list is deleted with its options only when no other link to it remains.
                if (paramListLinkRepository.getLinksByListId(list.getID()).isEmpty()) {
                    activeObjects.delete(optRepository.findByListId(list.getID()).toArray(new ParamTestListOptDBBean[0]));
                    activeObjects.delete(list);
                }
            }
            // The parameter is deleted last, after the values and links that refer to it.
            activeObjects.delete(param);
        }
    }

    private DatasetRow withoutId(DatasetRow row) {
        final ParamDefinition definition = row.getParamDefinition();
        // The definition is rebuilt without its id; the values are kept as they are.
        return new DatasetRow(new ParamDefinition(definition.getName(), definition.getRank(), definition.isCombinatorial(),
                definition.getTypeInfo()), row.getValues());
    }
}
