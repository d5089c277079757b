/*
 * Builds HistoricRequirementCoverageService instances. The constructor receives nine collaborators
 * and keeps them in final fields, and each create() call passes those same references into a new
 * HistoricRequirementCoverageServiceImpl. All services made by one factory therefore share its
 * collaborators. The factory holds no other state, so create() can be called any number of times.
 */
package com.soldara.raven.requirement;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.requirement.storage.ReqHistStatusManager;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestCoverageService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStatusCalculator;
import com.soldara.raven.service.impl.StatusBundleContextResolver;

@RavenComponent
public class HistoricRequirementCoverageServiceFactoryImpl implements HistoricRequirementCoverageServiceFactory {

	private final RequirementService requirementService;
	private final TestRunManager testRunManager;
	private final TestStatusCalculator testStatusCalculator;
	private final StatusBundleContextResolver statusBundleContextResolver;
	private final TestCoverageService testCoverageService;
	private final ReqHistStatusManager reqHistStatusManager;
	private final RequirementStatusManager requirementStatusManager;
	private final ArchivableEntityFilter archivableEntityFilter;
	private final RavenConfiguration ravenConfiguration;

	/**
	 * Each argument is stored as given, with no null check. The parameter order here differs from
	 * the argument order used in create(), so change the two separately.
	 */
	public HistoricRequirementCoverageServiceFactoryImpl(RequirementService requirementService, TestRunManager testRunManager,
			TestStatusCalculator testStatusCalculator, StatusBundleContextResolver statusBundleContextResolver, 
			TestCoverageService testCoverageService, ReqHistStatusManager reqHistStatusManager,
			RequirementStatusManager requirementStatusManager, ArchivableEntityFilter archivableEntityFilter,
			RavenConfiguration ravenConfiguration) {
		this.requirementService = requirementService;
		this.testRunManager = testRunManager;
		this.testStatusCalculator = testStatusCalculator;
		this.statusBundleContextResolver = statusBundleContextResolver;
		this.testCoverageService = testCoverageService;
		this.reqHistStatusManager = reqHistStatusManager;
		this.requirementStatusManager = requirementStatusManager;
		this.archivableEntityFilter = archivableEntityFilter;
		this.ravenConfiguration = ravenConfiguration;
	}

	@Override
	public HistoricRequirementCoverageService create() {
		// Arguments follow the implementation's constructor order, which puts
		// archivableEntityFilter right after testCoverageService and before reqHistStatusManager.
		// Keep that order, not this class's field order, when adding a collaborator.
		return new HistoricRequirementCoverageServiceImpl(requirementService, testRunManager, testStatusCalculator,
				statusBundleContextResolver, testCoverageService, archivableEntityFilter, reqHistStatusManager,
				requirementStatusManager, ravenConfiguration);
	}
}
