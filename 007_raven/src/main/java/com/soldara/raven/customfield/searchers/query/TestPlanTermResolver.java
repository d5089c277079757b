package com.soldara.raven.customfield.searchers.query;

import com.soldara.raven.customfield.searchers.teststatus.ParsedStatusValue;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Reads a JQL term of the test status field, "status[|environment[|group]]": a status name or id,
 * then optionally the environment ("-1" or left out for all environments, "" for runs without
 * environment) and the version or Test Plan; the group comes last so that it may contain the
 * separator.
 */
public class TestPlanTermResolver
{
    private static final int PARTS = 3;

    private final TestStatusManager testStatusManager;

    public TestPlanTermResolver(final TestStatusManager testStatusManager)
    {
        this.testStatusManager = testStatusManager;
    }

    /**
     * The indexed value the term stands for; empty when the term names no known status.
     */
    public Optional<ParsedStatusValue> resolve(final String term)
    {
        if (StringUtils.isBlank(term))
        {
            return Optional.empty();
        }
        final String[] parts = term.split(Pattern.quote(ParsedStatusValue.SEPARATOR), PARTS);
        final TestEnvironment environment = parts.length > 1 && !ParsedStatusValue.ALL_ENVIRONMENTS.equals(parts[1])
                ? TestEnvironment.of(parts[1]) : TestEnvironment.all();
        final String group = parts.length > 2 ? parts[2] : "";
        return findStatus(parts[0].trim())
                .map(status -> ParsedStatusValue.of(status.getId(), environment, group));
    }

    /**
     * By name, ignoring case, or else by id.
     */
    private Optional<TestRunStatus> findStatus(final String status)
    {
        final Optional<TestRunStatus> byName = testStatusManager.getAllStatuses().stream()
                .filter(candidate -> StringUtils.equalsIgnoreCase(candidate.getName(), status))
                .findFirst();
        if (byName.isPresent() || !NumberUtils.isDigits(status))
        {
            return byName;
        }
        final int id = NumberUtils.toInt(status, -1);
        return testStatusManager.getAllStatuses().stream()
                .filter(candidate -> candidate.getId() == id)
                .findFirst();
    }
}
