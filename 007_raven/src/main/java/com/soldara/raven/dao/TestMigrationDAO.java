package com.soldara.raven.dao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.appmigration.beans.settings.TestTypeBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunPreConditionBean;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads test version data in bulk for the cloud migration.
 */
@RavenComponent
public interface TestMigrationDAO {

    /**
     * Each map here is keyed by the test version ids it was given.
     */
    Map<Integer, String> findGenericDefinitionValues(Collection<Integer> testVersions);

    Map<Integer, String> findCucumberDefinitionValues(Collection<Integer> testVersions);

    Map<Integer, String> findTestVersionTypes(Collection<Integer> testVersions);

    Map<Integer, Integer> findDatasetSizes(Collection<Integer> testVersions);

    /**
     * The options of custom test types.
     */
    Map<Long, TestTypeBean> findCustomTestTypeOptions();

    /**
     * The preconditions of each test version.
     */
    Map<Integer, List<MigrationTestRunPreConditionBean>> findPreConditions(Collection<Integer> testVersions);
}
