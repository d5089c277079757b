package com.soldara.raven.parameterizedtest.dataset.service.impl;

import com.atlassian.jira.util.ErrorCollection.Reason;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.bean.TestRunIterationsBean;
import com.soldara.raven.parameterizedtest.dataset.bean.factory.TestRunIterationBeanFactory;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoManager;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoService;
import com.soldara.raven.rest.api.v2.dataset.beans.ParamMementoBeanRest;
import com.soldara.raven.rest.api.v2.dataset.beans.TestRunIterationResponseBean;
import com.soldara.raven.rest.api.v2.dataset.beans.TestRunIterationStatusInformationBean;
import com.soldara.raven.rest.api.v2.testrun.beans.TestStepResultResponseBean;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetMementoServiceImpl implements DatasetMementoService {

    private static final Logger log = LoggerFactory.getLogger(DatasetMementoServiceImpl.class);
    /**
     * The message takes the requested iteration id as its argument.
     */
    private static final String ITERATION_NOT_FOUND = "raven-parameterized-tests.iteration.not-found";

    private final DatasetMementoManager datasetMementoManager;
    private final TestRunIterationBeanFactory iterationBeanFactory;
    private final TestStatusManager testStatusManager;
    private final TestStepResultService testStepResultService;
    private final I18nHelper i18n;

    public DatasetMementoServiceImpl(DatasetMementoManager datasetMementoManager,
                                     TestRunIterationBeanFactory iterationBeanFactory,
                                     TestStatusManager testStatusManager,
                                     TestStepResultService testStepResultService,
                                     I18nHelper i18n) {
        this.datasetMementoManager = datasetMementoManager;
        this.iterationBeanFactory = iterationBeanFactory;
        this.testStatusManager = testStatusManager;
        this.testStepResultService = testStepResultService;
        this.i18n = i18n;
    }

    @Override
    public int getIterationCount(TestRun testRun) {
        return datasetMementoManager.getIterationCount(testRun);
    }

    @Override
    public int countIterations(TestRun testRun) {
        // Alias of getIterationCount, kept as a delegate so both names always agree.
        return getIterationCount(testRun);
    }

    @Override
    public List<DatasetParameter> getDataset(TestRun testRun) {
        // The run must not be null here, unlike in getIterationsResult, because its id is read
        // directly.
        return datasetMementoManager.getParameters(testRun.getID());
    }

    @Override
    public List<DatasetParameter> getParameterMementos(TestRun testRun) {
        // Alias of getDataset.
        return getDataset(testRun);
    }

    @Override
    public List<DatasetParameter> getIterationParameters(long iterationId) {
        return datasetMementoManager.getIterationParameters(iterationId);
    }

    @Override
    public Optional<TestRunIteration> findIteration(long iterationId) {
        return datasetMementoManager.findIteration(iterationId);
    }

    @Override
    public Optional<TestRunIteration> findIteration(int testRunId, long iterationId) {
        // An iteration that belongs to another run is treated as absent, so it cannot be reached
        // through the wrong run id.
        return findIteration(iterationId).filter(iteration -> iteration.getTestRunId() == testRunId);
    }

    @Override
    public Optional<TestRunIteration> findTestRunIteration(int testRunId, long iterationId) {
        // Alias of findIteration(int, long).
        return findIteration(testRunId, iterationId);
    }

    @Override
    public Optional<TestRunIteration> findIterationById(Integer iterationId) {
        // A null id gives an empty result instead of a NullPointerException from unboxing.
        return Optional.ofNullable(iterationId).flatMap(id -> findIteration(id.longValue()));
    }

    @Override
    public ServiceResultBean<List<TestRunIteration>> getIterationsResult(TestRun testRun) {
        // A null run is answered with NOT_FOUND rather than an exception. getIterations relies on
        // this to pass the error on.
        if (testRun == null) {
            return ServiceResultBean.error(i18n.getText("raven-parameterized-tests.testrun.error-getting-iterations"),
                    Reason.NOT_FOUND);
        }
        return ServiceResultBean.success(datasetMementoManager.getIterations(testRun.getID()));
    }

    @Override
    public ServiceResultBean<List<TestRunIteration>> getTestRunIterations(TestRun testRun) {
        // Alias of getIterationsResult.
        return getIterationsResult(testRun);
    }

    @Override
    public ServiceResultBean<TestRunIterationsBean> getIterations(TestRun testRun) {
        ServiceResultBean<List<TestRunIteration>> iterations = getIterationsResult(testRun);
        if (iterations.hasErrors()) {
            // The messages and status code of the lookup are passed on unchanged.
            return ServiceResultBean.error(iterations.getErrorMessages(), iterations.getHttpStatusCode());
        }
        return ServiceResultBean.success(iterationBeanFactory.create(iterations.getResult()));
    }

    @Override
    public ServiceResultBean<TestRunIterationStatusInformationBean> getIterationStatusInformation(TestRun testRun,
            TestRunIteration iteration) {
        // Ownership is checked again here because callers may pass an iteration that was not found
        // through this run.
        if (iteration.getTestRunId() != testRun.getID()) {
            return notFound(iteration.getID());
        }
        TestRunStatus status = testStatusManager.getStatus(iteration.getStatus());
        // A status id unknown to the status manager fails as VALIDATION_FAILED, naming that id.
        if (status == null) {
            log.error("Unknown status {} of iteration {}", iteration.getStatus(), iteration.getID());
            return ServiceResultBean.error(i18n.getText("execute-test-action.status-notfound.byname",
                    String.valueOf(iteration.getStatus())), Reason.VALIDATION_FAILED);
        }
        List<ParamMementoBeanRest> parameters = getIterationParameters(iteration.getID()).stream()
                .map(parameter -> new ParamMementoBeanRest(parameter.getName(), parameter.getValue()))
                .collect(Collectors.toList());
        // The iteration id is narrowed to int for the bean. An id beyond the int range would not
        // keep its value.
        return ServiceResultBean.success(
                new TestRunIterationStatusInformationBean((int) iteration.getID(), status.getName(), parameters));
    }

    @Override
    public ServiceResultBean<TestRunIterationStatusInformationBean> getIteration(TestRun testRun, Long iterationId) {
        // A null id is looked up as 0. When nothing is found, the message shows the id as given,
        // so it reads "null".
        return findIteration(testRun.getID(), iterationId == null ? 0L : iterationId)
                .map(iteration -> getIterationStatusInformation(testRun, iteration))
                .orElseGet(() -> notFound(iterationId));
    }

    @Override
    public ServiceResultBean<TestRunIterationResponseBean> getIterationStep(TestRun testRun, Long iterationId) {
        // Step results are taken for the iteration's own status. Each bean carries only the result
        // id, with empty lists.
        return findIteration(testRun.getID(), iterationId == null ? 0L : iterationId)
                .map(iteration -> ServiceResultBean.success(new TestRunIterationResponseBean(iteration.getID(),
                        testStepResultService.findByRunAndStatusId(testRun, iteration.getID(), iteration.getStatus())
                                .stream()
                                .map(result -> new TestStepResultResponseBean(result.getID(), Collections.emptyList(),
                                        Collections.emptyList()))
                                .collect(Collectors.toList()))))
                .orElseGet(() -> notFound(iterationId));
    }

    /**
     * Generic so that one message and reason serve every result type.
     */
    private <T> ServiceResultBean<T> notFound(Object iterationId) {
        return ServiceResultBean.error(i18n.getText(ITERATION_NOT_FOUND, String.valueOf(iterationId)), Reason.NOT_FOUND);
    }
}
