/*
 * Builds TestRunDataProvider instances for a list of test execution ids. Each provider receives
 * the same six collaborators that were injected into this factory's constructor. The factory's
 * only state is those final fields, set once, so one instance can serve any number of
 * createDataProvider calls. Each call yields a provider bound only to the ids passed in.
 */
package com.soldara.raven.appmigration.providers;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.dao.TestMigrationDAO;
import com.soldara.raven.dao.TestRunMigrationDAO;
import com.soldara.raven.repository.TestVersionRepository;
import com.soldara.raven.service.CustomFieldBeanFactory;
import com.soldara.raven.service.ScenarioTypeManager;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;

import java.util.List;

@RavenComponent
public class TestRunDataProviderFactory {
    private final TestRunMigrationDAO testRunMigrationDao;
    private final TestMigrationDAO testMigrationDao;
    private final TestVersionRepository testVersionRepository;
    private final ScenarioTypeManager scenarioTypeManager;
    private final CustomTestTypeManager customTestTypeManager;
    private final CustomFieldBeanFactory customFieldBeanFactory;

    public TestRunDataProviderFactory(
            TestRunMigrationDAO testRunMigrationDao,
            TestMigrationDAO testMigrationDao,
            TestVersionRepository testVersionRepository,
            ScenarioTypeManager scenarioTypeManager,
            CustomTestTypeManager customTestTypeManager,
            CustomFieldBeanFactory customFieldBeanFactory
    ) {
        this.testRunMigrationDao = testRunMigrationDao;
        this.testMigrationDao = testMigrationDao;
        this.testVersionRepository = testVersionRepository;
        this.scenarioTypeManager = scenarioTypeManager;
        this.customTestTypeManager = customTestTypeManager;
        this.customFieldBeanFactory = customFieldBeanFactory;
    }

    /**
     * Each call constructs a new provider, so providers made for different id lists share the
     * injected collaborators and nothing else from this factory.
     */
    public TestRunDataProvider createDataProvider(List<Integer> testExecutionIds) {
        return new TestRunDataProvider(
                testExecutionIds,
                testRunMigrationDao,
                testMigrationDao,
                testVersionRepository,
                scenarioTypeManager,
                customTestTypeManager,
                customFieldBeanFactory
        );
    }
}
