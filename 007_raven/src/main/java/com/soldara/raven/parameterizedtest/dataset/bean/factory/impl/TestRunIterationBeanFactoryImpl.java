package com.soldara.raven.parameterizedtest.dataset.bean.factory.impl;

import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.TestRunIterationBean;
import com.soldara.raven.parameterizedtest.dataset.bean.TestRunIterationsBean;
import com.soldara.raven.parameterizedtest.dataset.bean.factory.TestRunIterationBeanFactory;
import com.soldara.raven.repository.parameterizedtests.TestRunIterationRepository;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Sorts once, so the beans and the statuses given to the status bar follow the same order.
 */
public class TestRunIterationBeanFactoryImpl implements TestRunIterationBeanFactory {

    private final TestRunIterationRepository iterationRepository;
    private final TestStatusManager statusManager;
    private final ExecutionStatusBeanFactory statusBeanFactory;

    public TestRunIterationBeanFactoryImpl(TestRunIterationRepository iterationRepository,
                                           TestStatusManager statusManager,
                                           ExecutionStatusBeanFactory statusBeanFactory) {
        this.iterationRepository = iterationRepository;
        this.statusManager = statusManager;
        this.statusBeanFactory = statusBeanFactory;
    }

    @Override
    public TestRunIterationsBean create(List<TestRunIteration> iterations) {
        // Ties in rank are broken by id so the order repeats across calls.
        // DatasetMementoManagerImpl.getIterations uses the same order.
        final List<TestRunIteration> sorted = iterations.stream()
                .sorted(Comparator.comparingInt(TestRunIteration::getRank).thenComparingLong(TestRunIteration::getID))
                .collect(Collectors.toList());
        // Reads the repository once per iteration to get its parameter values.
        final List<TestRunIterationBean> beans = sorted.stream()
                .map(it -> new TestRunIterationBean(it.getID(), it.getRank(), it.getStatus(),
                        iterationRepository.getParameters(it.getID())))
                .collect(Collectors.toList());
        // One status per iteration, in the same order, so the bar counts every iteration once.
        final List<TestRunStatus> statuses = sorted.stream()
                .map(it -> statusManager.getStatus(it.getStatus()))
                .collect(Collectors.toList());
        return new TestRunIterationsBean(beans, statusBeanFactory.createStatusBarForStatuses(statuses));
    }
}
