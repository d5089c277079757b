package com.soldara.raven.customfield.searchers.query;

import com.soldara.raven.customfield.searchers.teststatus.ParsedStatusValue;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.Comparator;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Reads a JQL term of the test status field, as TestStatusJqlHelper writes it: the status name,
 * after "version-" when it is for a version or Test Plan, followed by " environment:name" when it
 * is for one environment (" environment:" alone for the runs without environment), for example
 * "PASS", "1.0-PASS" or "1.0-FAIL environment:QA". An indexed value ("statusId|environment|group")
 * is read as it is.
 */
public class TestPlanTermResolver
{
    private static final String VERSION_SEPARATOR = "-";
    private static final String ENVIRONMENT_PREFIX = " environment:";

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
        final ParsedStatusValue indexed = ParsedStatusValue.parse(term);
        // An indexed value is taken as it is only when its status id is all digits and names a
        // known status. Anything else is read as a JQL term.
        if (indexed != null && NumberUtils.isDigits(indexed.getStatusId()))
        {
            final int id = Integer.parseInt(indexed.getStatusId());
            if (testStatusManager.getAllStatuses().stream().anyMatch(status -> status.getId() == id))
            {
                return Optional.of(indexed);
            }
        }

        String statusPart = term;
        TestEnvironment environment = TestEnvironment.all();
        // The last occurrence is used. For example, "1.0-FAIL environment:QA" gives environment
        // "QA" and status part "1.0-FAIL", while a trailing " environment:" gives the empty
        // environment name.
        final int environmentIdx = term.lastIndexOf(ENVIRONMENT_PREFIX);
        if (environmentIdx >= 0)
        {
            environment = TestEnvironment.of(term.substring(environmentIdx + ENVIRONMENT_PREFIX.length()));
            statusPart = term.substring(0, environmentIdx);
        }
        final String value = statusPart.trim();
        final TestEnvironment termEnvironment = environment;
        return findStatus(value)
                .map(status -> ParsedStatusValue.of(status.getId(), termEnvironment, groupOf(value, status)));
    }

    /**
     * The status whose name is the term, or else the longest status name the term ends with after
     * "-"; names are compared ignoring case.
     */
    private Optional<TestRunStatus> findStatus(final String value)
    {
        final Optional<TestRunStatus> exact = testStatusManager.getAllStatuses().stream()
                .filter(status -> StringUtils.equalsIgnoreCase(status.getName(), value))
                .findFirst();
        if (exact.isPresent())
        {
            return exact;
        }
        // The longest match wins. With statuses FAIL and PRE-FAIL, "1.0-PRE-FAIL" gives PRE-FAIL
        // with group "1.0", not FAIL with group "1.0-PRE". Statuses with empty names are skipped,
        // as "-" alone would match any term ending in a dash.
        return testStatusManager.getAllStatuses().stream()
                .filter(status -> StringUtils.isNotEmpty(status.getName()))
                .filter(status -> StringUtils.endsWithIgnoreCase(value, VERSION_SEPARATOR + status.getName()))
                .max(Comparator.comparingInt(status -> status.getName().length()));
    }

    private String groupOf(final String value, final TestRunStatus status)
    {
        if (StringUtils.equalsIgnoreCase(status.getName(), value))
        {
            // A term that is only the status name has no version, so its group is empty.
            return "";
        }
        // The name and the dash are cut off the end. For example, "1.0-PASS" with status PASS
        // gives 8 - 4 - 1 = 3 characters, which is "1.0".
        return value.substring(0, value.length() - status.getName().length() - VERSION_SEPARATOR.length());
    }
}
