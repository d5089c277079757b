package com.soldara.raven.service.automatedsteps;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.util.RavenError;
import io.atlassian.fugue.Either;
import java.util.List;
import java.util.Set;
import javax.annotation.Nonnull;

/**
 * Syntax of automated test steps.
 */
@RavenComponent
public interface TestStepsSyntaxHelper {
    /**
     * Left holds the syntax error. AutomatedStepsIntegrityServiceImpl calls it only with non-blank
     * text.
     */
    Either<RavenError<String>, List<String>> parseSteps(@Nonnull String text);

    void updateSteps(@Nonnull ApplicationUser author, @Nonnull Issue issue, TestVersion testVersion, @Nonnull Set<String> stepKeys, @Nonnull String newTestStepKey);

    Either<RavenError<String>, String> parseSingleStep(@Nonnull String step);

    String toStepLines(String source);
}
