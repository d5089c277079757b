/*
 * Repairs test run iterations whose ParamMementoIteration link rows point at ParamMemento IDs that
 * no longer exist in the ParamMemento table. fixInvalidMementos first queries the run's broken
 * links as a map from memento ID to iteration IDs. It then recreates the matching caller-supplied
 * parameters as new mementos. Inside one Jira transaction it deletes the old links for those pairs
 * and links each iteration to its replacement. A mismatch in the number of created mementos rolls
 * the transaction back and raises ParamMementoFixException.
 */
package com.soldara.raven.parameterizedtest.dataset.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.TransactionSupport;
import com.soldara.raven.exception.ParamMementoFixException;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.model.parameterizedtests.ParamMemento;
import com.soldara.raven.model.parameterizedtests.ParamMementoIteration;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoIntegrityHelper;
import com.soldara.raven.repository.parameterizedtests.ParamMementoRepository;
import com.soldara.raven.repository.parameterizedtests.TestRunIterationRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetMementoIntegrityHelperImpl implements DatasetMementoIntegrityHelper {

    private static final Logger logger = LoggerFactory.getLogger(DatasetMementoIntegrityHelperImpl.class);

    private final ParamMementoRepository paramMementoRepository;
    private final TestRunIterationRepository testRunIterationRepository;

    private final TransactionSupport transactionSupport;

    private final ActiveObjects activeObjects;

    private final DAOContext daoContext;

    public DatasetMementoIntegrityHelperImpl(ParamMementoRepository paramMementoRepository,
                                             TestRunIterationRepository testRunIterationRepository,
                                             ActiveObjects activeObjects,
                                             DAOContext daoContext) {
        this.paramMementoRepository = paramMementoRepository;
        this.testRunIterationRepository = testRunIterationRepository;
        this.activeObjects = activeObjects;
        this.daoContext = daoContext;
        // TransactionSupport is looked up from Jira's ComponentAccessor rather than taken as a
        // constructor argument.
        this.transactionSupport = ComponentAccessor.getComponent(TransactionSupport.class);
    }

    /**
     * Returns quietly when the run has no broken links or none of listParams carries a broken
     * memento ID. Only parameters whose getId() equals a missing memento ID are recreated; the
     * others in listParams are ignored.
     */
    @Override
    public void fixInvalidMementos(int testRunId, List<DatasetParameter> listParams) {
        final long start = System.nanoTime();

        Map<Long, Set<Long>> invalidMementos = findInvalidMementoIterations(testRunId);
        if (MapUtils.isEmpty(invalidMementos))
            return;

        // A single iteration can reference several missing mementos, so the iteration IDs are
        // flattened and made distinct before counting.
        long count = invalidMementos.values().stream().flatMap(Set::stream).distinct().count();
        logger.debug("Sanity Check: found {} iterations with invalid mementos," +
                " perhaps a race condition during creation which led to invalid ParamMemento references." +
                " Going to fix them.", count);

        // Matching is by ID: a parameter is kept when its ID is a key of the broken-link map, that
        // is, an ID the iterations still reference.
        List<DatasetParameter> invalidParams = listParams.stream()
                .filter(param -> invalidMementos.containsKey(param.getId()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(invalidParams)) {
            logger.error("Argument ParameterMementos do not match any ID of invalid mementos fetched from db." +
                    " Aborting fix!");
            return;
        }

        Transaction transaction = transactionSupport.begin();
        try {
            List<DatasetParameter> resultList = paramMementoRepository.createParamMementos(invalidParams);
            // Every broken parameter must yield exactly one new memento; otherwise nothing from
            // this transaction is kept and the caller gets an exception.
            if (invalidParams.size() != resultList.size()) {
                transaction.rollback();
                // Invalid mementos have not been successfully recreated!
                logger.error("Error fixing ParamMementos. Invalid ParameterMementos: {}, fixed ParamMementos: {}",
                        invalidParams, resultList);
                throw new ParamMementoFixException("Error fixing ParamMementos.");
            }

            // Old links from the recreated ids are deleted for this run's iterations only, before the
            // new links are added, within the same transaction.
            final String linkCriteria = daoContext.getColumnName("PARAM_MEMENTO_ID") + " = ? AND "
                    + daoContext.getColumnName("ITERATION_ID") + " = ?";
            // Each delete removes only the rows for one (old memento ID, iteration ID) pair from
            // the map. Links from other runs' iterations to the same old ID are untouched.
            for (DatasetParameter param : invalidParams) {
                for (Long iteration : invalidMementos.get(param.getId())) {
                    activeObjects.deleteWithSQL(ParamMementoIteration.class, linkCriteria, param.getId(), iteration);
                }
            }

            // New mementos are paired with the broken parameters by list position. The iterations
            // linked to resultList.get(x) are those that referenced invalidParams.get(x)'s ID. For
            // example, if old ID 7 was used by iterations 10 and 11 and its replacement is 42,
            // both iterations get a link to 42.
            for (int x = 0; x < resultList.size(); x++) {
                long memId = resultList.get(x).getId();
                Set<Long> iterationsWithInvalidMem = Optional.ofNullable(invalidMementos.get(invalidParams.get(x).getId())).orElseGet(Collections::emptySet);
                iterationsWithInvalidMem.forEach(iteration -> testRunIterationRepository.linkParamMemento(memId, iteration));
            }

            transaction.commit();
        } finally {
            // Runs on every exit path, including the exception thrown above and any exception from
            // the repositories or deletes. Work is undone unless commit was reached.
            transaction.finallyRollbackIfNotCommitted();
        }


        logger.debug("     ~^~^ ##. Finished checking and fixing invalid param mementos. Elapsed Time (ms): {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    }

    /**
     * Returns a map from missing ParamMemento ID to the IDs of this run's iterations whose link
     * rows still reference it. The join to TestRunIteration limits the links to the given test
     * run. A link counts as broken when its memento ID is not among the IDs in the ParamMemento
     * table.
     */
    private Map<Long, Set<Long>> findInvalidMementoIterations(int testRunId) {
        final String tblPmem = daoContext.getTableName(ParamMemento.class);
        final String tblPit = daoContext.getTableName(ParamMementoIteration.class);
        final String tblRit = daoContext.getTableName(TestRunIteration.class);
        final String as = daoContext.getAsKeyword();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT DISTINCT pmi.").append(daoContext.getColumnName("ITERATION_ID")).append(as).append("iterationId");
        sb.append(", pmi").append(".").append(daoContext.getColumnName("PARAM_MEMENTO_ID")).append(as).append("paramMementoId");
        sb.append(" FROM ").append(tblPit).append(as);
        sb.append("pmi JOIN ").append(tblRit).append(as);
        sb.append("tri ON pmi").append(".").append(daoContext.getColumnName("ITERATION_ID")).append(" = ").append("tri").append(".").append(daoContext.getColumnName("ID"));
        sb.append(" WHERE pmi").append(".").append(daoContext.getColumnName("PARAM_MEMENTO_ID")).append(" NOT IN ( SELECT DISTINCT ");
        sb.append(daoContext.getColumnName("ID"));
        sb.append(" FROM ").append(tblPmem).append(" )");
        // testRunId is an int, so it is appended into the SQL as a number rather than bound as a
        // parameter.
        sb.append(" AND ").append("tri").append(".").append(daoContext.getColumnName("TEST_RUN_ID")).append(" = " + testRunId);

        return daoContext.executeQuery(sb, this::readMementoIterations, Collections.emptyMap());
    }

    // Maps each ParamMemento ID to the IDs of the iterations referencing it
    private Map<Long, Set<Long>> readMementoIterations(ResultSet set) {
        try {
            Map<Long, Set<Long>> result = new HashMap<>();
            while (set.next()) {
                result.computeIfAbsent(set.getLong("paramMementoId"), id -> new HashSet<>()).add(set.getLong("iterationId"));
            }
            return result;
        } catch (SQLException e) {
            logger.error("Error fetching param mementos", e);
        }

        // Reached only after an SQLException. An empty map makes fixInvalidMementos treat the run
        // as having nothing to fix.
        return Collections.emptyMap();
    }
}
