/*
 * Removes one test version and every piece of data tied to it on the given issue. That covers
 * cucumber and generic definitions, steps, dataset rows, the test runs recorded against that
 * version, outward precondition links, and automated step library links. The version row goes
 * last, after the data that refers to it. In the shown code it is called both for explicit
 * deletion and to roll back a failed version copy.
 */
package com.soldara.raven.service.testversion.impl;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.repository.AutomatedStepLibraryRepository;
import com.soldara.raven.repository.testdefinition.CucumberDefinitionRepository;
import com.soldara.raven.repository.testdefinition.GenericDefinitionRepository;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.service.testversion.VersionCleaner;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class VersionCleanerImpl implements VersionCleaner{
    private final CucumberDefinitionRepository cucumberDefinitionRepository;
    private final GenericDefinitionRepository genericDefinitionRepository;
    private final TestStepManager testStepManager;
    private final DatasetManager datasetManager;
    private final TestRunManager testRunManager;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestVersionManager testVersionManager;
    private final AutomatedStepLibraryRepository automatedStepLibraryRepository;
    
    
    public VersionCleanerImpl(CucumberDefinitionRepository cucumberDefinitionRepository, GenericDefinitionRepository genericDefinitionRepository, TestStepManager testStepManager,
                              DatasetManager datasetManager, TestRunManager testRunManager,
                              RavenIssueLinkManager issueLinkManager,
                              TestVersionManager testVersionManager,
                              AutomatedStepLibraryRepository automatedStepLibraryRepository
    		){
    	  this.cucumberDefinitionRepository = cucumberDefinitionRepository;
    	  this.genericDefinitionRepository = genericDefinitionRepository;
    	  this.testStepManager = testStepManager;
    	  this.datasetManager = datasetManager;
    	  this.testRunManager = testRunManager;
    	  this.issueLinkManager = issueLinkManager;
    	  this.testVersionManager = testVersionManager;
    	  this.automatedStepLibraryRepository = automatedStepLibraryRepository;
    }

	@Override
	public void cleanVersion(Issue issue, int versionId) {
		this.cucumberDefinitionRepository.deleteByVersionId(versionId);
		this.genericDefinitionRepository.deleteByVersionId(versionId);
		this.testStepManager.deleteSteps(issue, Integer.valueOf(versionId));

		// The dataset is keyed by issue id, TEST entity type and version id. An existing dataset
		// is overwritten with an empty row list instead of being removed. The exists check stops
		// an empty dataset from being created where none existed.
		DatasetKey datasetKey = DatasetKey.of(issue.getId(), DatasetEntityType.TEST, (long) versionId);
		if (datasetManager.exists(datasetKey)) {
			datasetManager.save(
					datasetKey,
					new DatasetBean(Collections.emptyList(), datasetKey));
		}

		// Loads every run of the test and keeps only those recorded against this version. Runs of
		// other versions are left alone.
		List<TestRun> testRunKeys = testRunManager.getTestRunsForTest(issue).stream()
				.filter(testRun -> Objects.equals(testRun.getTestVersionId(), versionId))
				.collect(Collectors.toList());
		testRunManager.deleteTestRuns(testRunKeys);

		issueLinkManager.deleteOutwardPreCondIssueLinks(issue, versionId, false);
		this.automatedStepLibraryRepository.unlinkTestVersion(versionId);
		// Deleted last so that no step above is left referring to a missing version row.
		testVersionManager.delete(versionId);
	}
}
