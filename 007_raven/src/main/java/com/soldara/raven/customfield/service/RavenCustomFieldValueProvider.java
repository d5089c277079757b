package com.soldara.raven.customfield.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Reads and writes the values of the plug-in's test and pre-condition custom fields on issues.
 */
@RavenComponent
public interface RavenCustomFieldValueProvider {

    /** The kind of a test, from its test type field; NONE when unset. */
    TestType getTestKind(Issue issue);

    /** The kind recorded on a test version. */
    TestType getTestKindOfVersion(TestVersion testVersion);

    Option getTestTypeOption(Issue issue);

    boolean isManualTest(Issue issue);

    /** Like isManualTest, but false for issues that are not tests. */
    boolean isManualTestIssue(Issue issue);

    /**
     * Each setter comes paired with an AndReindex variant. Use that variant when searches must see
     * the new value right away.
     */
    void setAutomatedTestType(Issue issue, Long value);

    void setAutomatedTestTypeAndReindex(Issue issue, Long value);

    /** The default option of the field for the issue's context (the global context without issue). */
    Optional<Option> getOptionValue(CustomFieldKey customFieldKey, Issue issue);

    void setTestType(Issue issue, Option value);

    void setTestTypeAndReindex(Issue issue, Option value);

    Optional<Option> findOptionById(long optionId);

    ScenarioType getStatusFromField(Issue testIssue, CustomField statusField);

    /** The Cucumber scenario of a test. */
    String getTestSteps(Issue issue);

    void setTestSteps(Issue issue, String value);

    void setTestStepsAndReindex(Issue issue, String value);

    /** The generic definition of a test. */
    String getTestPath(Issue issue);

    void setTestPath(Issue issue, String value);

    void setTestPathAndReindex(Issue issue, String value);

    String getPreconditionConditions(Issue issue);

    TestType getPreconditionKind(Issue issue);

    boolean isCucumberPrecondition(Issue issue);

    boolean isManualPrecondition(Issue issue);

    boolean isGenericPrecondition(Issue issue);

    Option getPreconditionTypeOption(Issue issue);

    boolean isGenericTest(Issue issue);

    boolean isCucumberTest(Issue issue);

    boolean isOtherTest(Issue issue);

    boolean isUnclassifiedTest(Issue issue);

    /** The kind recorded on the run when it has one, else the test's current kind. */
    TestType getTestKindForRun(TestRun testRun, Issue testIssue);

    /**
     * May be null; getTestEnvironmentNames handles that case.
     */
    Set<Label> getTestEnvironments(Issue issue);

    /** The names of the test execution's test environments, sorted; empty when it has none. */
    default Set<String> getTestEnvironmentNames(Issue testExecution) {
        // The environments are read from the test execution, not from a test.
        final Set<Label> labels = getTestEnvironments(testExecution);
        if (labels == null) {
            // A new set each call, so a caller may change it freely.
            return new TreeSet<>();
        }
        // Null labels and null names are skipped. The TreeSet sorts by natural String order and
        // drops repeats, so "QA", "Dev", "QA" gives "Dev", "QA".
        return labels.stream()
                .filter(Objects::nonNull)
                .map(Label::getLabel)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    String getTestTypeName(Issue issue);
}
