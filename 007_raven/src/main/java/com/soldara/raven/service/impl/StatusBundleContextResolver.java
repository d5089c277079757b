package com.soldara.raven.service.impl;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.bean.StatusResult;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatusComparator;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BinaryOperator;

@RavenComponent
public class StatusBundleContextResolver {

    /**
     * One static instance decides which test run status counts as highest in every maxBy reduction
     * in this class.
     */
    private static final TestRunStatusComparator statusComparator = new TestRunStatusComparator();

    private final RavenConfiguration configuration;
    private final TestStatusManager testStatusManager;


    public StatusBundleContextResolver(RavenConfiguration configuration, TestStatusManager testStatusManager) {
        this.configuration = configuration;
        this.testStatusManager = testStatusManager;
    }


    /**
     * Passes TestEnvironment.all(), so no result is filtered out.
     */
    public TestRunStatus resolveTestRunStatus(Optional<StatusResultBundle> statusResultBundle) {
        return resolveTestRunStatusWith(statusResultBundle, TestEnvironment.all());
    }

    public TestRunStatus resolveTestRunStatusOf(StatusResultBundle statusResultBundle) {
        return resolveTestRunStatusWith(Optional.of(statusResultBundle), TestEnvironment.all());
    }


    public TestRunStatus resolveTestRunStatusWith(Optional<StatusResultBundle> statusResultBundle, TestEnvironment environment) {
        TestRunStatus testRunStatus = null;
        if (statusResultBundle.isPresent()) {
            if (configuration.useFinalStatuses()) {
                testRunStatus = maxTestRunStatus(statusResultBundle.get(), environment);
            }  else {
                testRunStatus = maxLatestTestRunStatus(statusResultBundle.get(), environment);
            }
        }
        // Covers the absent bundle, where no aggregation ran.
        if (testRunStatus == null) {
            testRunStatus = NativeTestRunStatus.TODO;
        }
        return testRunStatus;
    }

    public RequirementStatus resolveRequirementStatus(Optional<StatusResultBundle> statusResultBundle) {
        return resolveRequirementStatusWith(statusResultBundle, TestEnvironment.all());
    }


    public RequirementStatus resolveRequirementStatusWith(Optional<StatusResultBundle> statusResultBundle, TestEnvironment environment) {
        RequirementStatus requirementStatus = null;
        if (statusResultBundle.isPresent()) {
            // When enabled, the requirement status is whatever the aggregated test run status maps
            // to through getRequirementStatus, and the explicit stored values are ignored.
            if (configuration.useTestRunStatusForRequirements()) {
                TestRunStatus testRunStatus = null;
                if (configuration.useFinalStatuses()) {
                    testRunStatus = maxTestRunStatus(statusResultBundle.get(), environment);
                } else {
                    testRunStatus = maxLatestTestRunStatus(statusResultBundle.get(), environment);
                }
                requirementStatus = testRunStatus.getRequirementStatus();
            } else if (configuration.useFinalStatuses()) {
                requirementStatus = maxExplicitFinalRequirementStatus(statusResultBundle.get(), environment);
            } else {
                requirementStatus = maxExplicitNonFinalRequirementStatus(statusResultBundle.get(), environment);
            }
        }
        // Reached for an absent bundle, which is reported as NOTRUN.
        if (requirementStatus == null) {
            requirementStatus = RequirementStatus.NOTRUN;
        }
        return requirementStatus;
    }


    public TestRunStatus maxTestRunStatus(StatusResultBundle statusResultBundle, TestEnvironment environment) {
        return statusResultBundle.getStatusResults().stream()
                .filter(x -> environment.isAll() || Objects.equals(x.getEnvironment(), environment.getName()))
                .map(x -> testStatusManager.getStatus(x.getLatestFinal()))
                .reduce(BinaryOperator.maxBy(statusComparator))
                .orElse(NativeTestRunStatus.TODO);
    }


    /**
     * Same as maxTestRunStatus, but reads each result's latest status instead of its latest final
     * one.
     */
    public TestRunStatus maxLatestTestRunStatus(StatusResultBundle statusResultBundle, TestEnvironment environment) {
        return statusResultBundle.getStatusResults().stream()
                .filter(x -> environment.isAll() || Objects.equals(x.getEnvironment(), environment.getName()))
                .map(x -> testStatusManager.getStatus(x.getLatest()))
                .reduce(BinaryOperator.maxBy(statusComparator))
                .orElse(NativeTestRunStatus.TODO);
    }


    public RequirementStatus maxExplicitFinalRequirementStatus(StatusResultBundle statusResultBundle, TestEnvironment environment) {
        return statusResultBundle.getStatusResults().stream()
                .filter(x -> environment.isAll() || Objects.equals(x.getEnvironment(), environment.getName()))
                .map(x -> x.getExplicitFinal() != null ? RequirementStatus.values()[x.getExplicitFinal()] : RequirementStatus.NOTRUN)
                .reduce(BinaryOperator.maxBy(RequirementStatus::compareTo))
                .orElse(RequirementStatus.NOTRUN);
    }


    /**
     * Same as the final variant, but reads the explicit non-final ordinal.
     */
    public RequirementStatus maxExplicitNonFinalRequirementStatus(StatusResultBundle statusResultBundle, TestEnvironment environment) {
        return statusResultBundle.getStatusResults().stream()
                .filter(x -> environment.isAll() || Objects.equals(x.getEnvironment(), environment.getName()))
                .map(x -> x.getExplicitNonFinal() != null ? RequirementStatus.values()[x.getExplicitNonFinal()] : RequirementStatus.NOTRUN)
                .reduce(BinaryOperator.maxBy(RequirementStatus::compareTo))
                .orElse(RequirementStatus.NOTRUN);
    }


    /**
     * Unlike the methods above, this applies no environment filter; every result in the bundle
     * counts.
     */
    public StatusResult buildStatusResult(StatusResultBundle statusResultBundle) {
        Integer finalTestRunStatus = statusResultBundle.getStatusResults().stream()
                .map(x -> testStatusManager.getStatus(x.getLatestFinal()))
                .reduce(BinaryOperator.maxBy(statusComparator))
                .orElse(NativeTestRunStatus.TODO)
                .getId();
        Integer latestTestRunStatus = statusResultBundle.getStatusResults().stream()
                .map(x -> testStatusManager.getStatus(x.getLatest()))
                .reduce(BinaryOperator.maxBy(statusComparator))
                .orElse(NativeTestRunStatus.TODO)
                .getId();


        Integer explicitFinalRequirementStatus = statusResultBundle.getStatusResults().stream()
                .map(x -> x.getExplicitFinal() != null ? RequirementStatus.values()[x.getExplicitFinal()] : RequirementStatus.NOTRUN)
                .reduce(BinaryOperator.maxBy(RequirementStatus::compareTo))
                .map(RequirementStatus::ordinal)
                .orElse(null);
        Integer explicitNonFinalRequirementStatus = statusResultBundle.getStatusResults().stream()
                .map(x -> x.getExplicitNonFinal() != null ? RequirementStatus.values()[x.getExplicitNonFinal()] : RequirementStatus.NOTRUN)
                .reduce(BinaryOperator.maxBy(RequirementStatus::compareTo))
                .map(RequirementStatus::ordinal)
                .orElse(null);

        // Positional constructor: the two test run ids and the two requirement ordinals go into
        // the slots shown, and the other slots are passed null.
        return new StatusResult(null, finalTestRunStatus, latestTestRunStatus, null, null,
                explicitFinalRequirementStatus, explicitNonFinalRequirementStatus);
    }


}
