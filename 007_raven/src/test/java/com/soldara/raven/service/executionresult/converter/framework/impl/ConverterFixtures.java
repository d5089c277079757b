package com.soldara.raven.service.executionresult.converter.framework.impl;

import com.soldara.raven.service.executionresult.JQLTestSearcherHelper;
import com.soldara.raven.statuses.DefaultTestStatusManager;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * What the converters are built with in these tests: the native statuses only, and a test search that finds
 * no Test issue (so every test in a report is described as a new one).
 */
final class ConverterFixtures {

    /**
     * Custom statuses come back empty, which leaves the native statuses only.
     */
    static final TestStatusManager NATIVE_STATUSES = new DefaultTestStatusManager(null) {
        @Override
        public List<TestRunStatus> getCustomStatuses() {
            return Collections.emptyList();
        }
    };

    /**
     * Every method of this proxy returns an empty Optional, so no Test issue is found whatever is
     * asked.
     */
    static final JQLTestSearcherHelper NO_TEST_FOUND = (JQLTestSearcherHelper) Proxy.newProxyInstance(
            ConverterFixtures.class.getClassLoader(), new Class<?>[] {JQLTestSearcherHelper.class},
            (proxy, method, args) -> Optional.empty());

    private ConverterFixtures() {
    }
}
