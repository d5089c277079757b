package com.soldara.raven.service.automatedsteps;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.internal.steplibrary.beans.AutoStepBean;
import com.soldara.raven.rest.internal.steplibrary.beans.IssueCountBean;
import com.soldara.raven.rest.internal.steplibrary.beans.StepLabelBean;
import com.soldara.raven.util.RavenError;
import io.atlassian.fugue.Either;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Library of automated steps of a project.
 */
@RavenComponent
public interface StepLibraryManager {
    /**
     * Each lookup gives either an error (left) or its result (right).
     */
    Either<RavenError<String>, List<StepLabelBean>> findStepLabels(String projectKey, Integer limit);

    Either<RavenError<String>, List<AutoStepBean>> findAutoSteps(String projectKey, String text, Set<Long> ids);

    /**
     * The limit may be null here.
     */
    Either<RavenError<String>, List<AutoStepBean>> findAutoStepsLimited(String projectKey, String text, Set<Long> ids, @Nullable Integer limit);

    Either<RavenError<String>, List<StepLabelBean>> findStepLabelsByText(String projectKey, String text);

    /**
     * An empty result means the steps were saved; a present one holds the error.
     */
    Optional<RavenError<String>> saveTestSteps(@Nonnull Issue issue, List<String> steps, Integer existingStepsCount);

    Optional<RavenError<String>> saveStepLabels(String projectKey, long stepId, Set<String> labels);

    Either<RavenError<String>, List<AutoStepBean>> editStep(String projectKey, long stepId, String stepText, Set<String> labels);

    Either<RavenError<String>, List<AutoStepBean>> mergeSteps(String projectKey, String text, Set<Long> stepIds, Set<String> labels);

    /**
     * Neither the step ids nor the project key may be null.
     */
    Either<RavenError<String>, IssueCountBean> countEditableIssues(@Nonnull Long[] steps, @Nonnull String projectKey);
}
