/*
 * Holds one on/off flag per test run entry field, and the export service overloads take this
 * builder. Each has method returns true when the instance was built with allFieldsEnabled or when
 * that field's own flag is set. Each set method stores its flag and returns the same instance, so
 * calls can be chained. A builder from the public constructor starts with every flag off. The
 * shared ALL instance answers true to every has method, whatever setters do to it.
 */
package com.soldara.raven.export.builder;

import com.soldara.raven.RavenComponent;

@RavenComponent
public class TestRunEntryBeanBuilder
{

    /**
     * Shared single instance whose final allFieldsEnabled is true, so every has method on it
     * returns true. Setters called on it still overwrite its stored flags, and those changes are
     * seen by every user of ALL, but they never change its answers.
     */
    public static final TestRunEntryBeanBuilder ALL = new TestRunEntryBeanBuilder(true);

    /**
     * Fixed at construction and checked first by every has method, so when true it masks all the
     * individual flags below.
     */
    private final boolean allFieldsEnabled;
    /**
     * The per-field flags all start false, so a fresh builder selects no field until a setter
     * turns one on.
     */
    private boolean startDate = false;
    private boolean finishDate = false;
    private boolean testStepAttachments = false;
    private boolean testRunStatus = false;
    private boolean stepDefects = false;
    private boolean testRunComment = false;
    private boolean testIssueKey = false;
    private boolean preConditionsKeys = false;
    private boolean requirementKeys = false;
    private boolean testRunDefects = false;
    private boolean testRunEvidences = false;
    private boolean testRunStepEvidences = false;
    private boolean testRunAttachments = false;
    private boolean testsOfTestSetKeys = false;
    private boolean testStepResult = false;
    private boolean testExampleResult = false;
    private boolean transitions = false;
    private boolean rank = false;

    /**
     * Passes false, so each answer depends only on the matching flag. For example, new
     * TestRunEntryBeanBuilder().setStartDate(true) gives hasStartDate true and hasFinishDate
     * false.
     */
    public TestRunEntryBeanBuilder()
    {
        this(false);
    }

    /**
     * Private, so ALL is the only way to get an instance with allFieldsEnabled set to true.
     */
    private TestRunEntryBeanBuilder(boolean allFieldsEnabled)
    {
        this.allFieldsEnabled = allFieldsEnabled;
    }

    /**
     * Returns allFieldsEnabled OR startDate. On ALL it stays true even after setStartDate(false),
     * and on a plain builder it follows the last value set.
     */
    public boolean hasStartDate()
    {
        return allFieldsEnabled || startDate;
    }

    /**
     * Storing false turns off a flag set earlier on the same builder, but it cannot undo
     * allFieldsEnabled. Returning this lets calls chain, as in
     * setStartDate(true).setFinishDate(true).
     */
    public TestRunEntryBeanBuilder setStartDate(boolean startDate)
    {
        this.startDate = startDate;
        return this;
    }

    public boolean hasFinishDate()
    {
        return allFieldsEnabled || finishDate;
    }

    public TestRunEntryBeanBuilder setFinishDate(boolean finishDate)
    {
        this.finishDate = finishDate;
        return this;
    }

    public boolean hasTestStepAttachments()
    {
        return allFieldsEnabled || testStepAttachments;
    }

    public TestRunEntryBeanBuilder setTestStepAttachments(boolean testStepAttachments)
    {
        this.testStepAttachments = testStepAttachments;
        return this;
    }

    public boolean hasTestRunStatus()
    {
        return allFieldsEnabled || testRunStatus;
    }

    public TestRunEntryBeanBuilder setTestRunStatus(boolean testRunStatus)
    {
        this.testRunStatus = testRunStatus;
        return this;
    }

    public boolean hasStepDefects()
    {
        return allFieldsEnabled || stepDefects;
    }

    public TestRunEntryBeanBuilder setStepDefects(boolean stepDefects)
    {
        this.stepDefects = stepDefects;
        return this;
    }

    public boolean hasTestRunComment()
    {
        return allFieldsEnabled || testRunComment;
    }

    public TestRunEntryBeanBuilder setTestRunComment(boolean testRunComment)
    {
        this.testRunComment = testRunComment;
        return this;
    }

    public boolean hasTestIssueKey()
    {
        return allFieldsEnabled || testIssueKey;
    }

    public TestRunEntryBeanBuilder setTestIssueKey(boolean testIssueKey)
    {
        this.testIssueKey = testIssueKey;
        return this;
    }

    public boolean hasPreConditionsKeys()
    {
        return allFieldsEnabled || preConditionsKeys;
    }

    public TestRunEntryBeanBuilder setPreConditionsKeys(boolean preConditionsKeys)
    {
        this.preConditionsKeys = preConditionsKeys;
        return this;
    }

    public boolean hasRequirementKeys()
    {
        return allFieldsEnabled || requirementKeys;
    }

    public TestRunEntryBeanBuilder setRequirementKeys(boolean requirementKeys)
    {
        this.requirementKeys = requirementKeys;
        return this;
    }

    public boolean hasTestRunDefects()
    {
        return allFieldsEnabled || testRunDefects;
    }

    public TestRunEntryBeanBuilder setTestRunDefects(boolean testRunDefects)
    {
        this.testRunDefects = testRunDefects;
        return this;
    }

    public boolean hasTestRunEvidences()
    {
        return allFieldsEnabled || testRunEvidences;
    }

    public TestRunEntryBeanBuilder setTestRunEvidences(boolean testRunEvidences)
    {
        this.testRunEvidences = testRunEvidences;
        return this;
    }

    public boolean hasTestRunStepEvidences()
    {
        return allFieldsEnabled || testRunStepEvidences;
    }

    public TestRunEntryBeanBuilder setTestRunStepEvidences(boolean testRunStepEvidences)
    {
        this.testRunStepEvidences = testRunStepEvidences;
        return this;
    }

    public boolean hasTestRunAttachments()
    {
        return allFieldsEnabled || testRunAttachments;
    }

    public TestRunEntryBeanBuilder setTestRunAttachments(boolean testRunAttachments)
    {
        this.testRunAttachments = testRunAttachments;
        return this;
    }

    public boolean hasTestsOfTestSetKeys()
    {
        return allFieldsEnabled || testsOfTestSetKeys;
    }

    public TestRunEntryBeanBuilder setTestsOfTestSetKeys(boolean testsOfTestSetKeys)
    {
        this.testsOfTestSetKeys = testsOfTestSetKeys;
        return this;
    }

    public boolean hasTestStepResult()
    {
        return allFieldsEnabled || testStepResult;
    }

    public TestRunEntryBeanBuilder setTestStepResult(boolean testStepResult)
    {
        this.testStepResult = testStepResult;
        return this;
    }

    public boolean hasTestExampleResult()
    {
        return allFieldsEnabled || testExampleResult;
    }

    public TestRunEntryBeanBuilder setTestExampleResult(boolean testExampleResult)
    {
        this.testExampleResult = testExampleResult;
        return this;
    }

    public boolean hasTransitions()
    {
        return allFieldsEnabled || transitions;
    }

    public TestRunEntryBeanBuilder setTransitions(boolean transitions)
    {
        this.transitions = transitions;
        return this;
    }

    /**
     * The last flag in the class follows the same OR rule, so adding a new field needs a flag, a
     * has method using allFieldsEnabled, and a chaining setter.
     */
    public boolean hasRank()
    {
        return allFieldsEnabled || rank;
    }

    public TestRunEntryBeanBuilder setRank(boolean rank)
    {
        this.rank = rank;
        return this;
    }
}
