/*
 * Models the outcome of validating one test call: a success with no reason, or a failure carrying
 * exactly one FailingReason. Instances come only from the static factories, because the
 * constructor is private. The reason is fixed once built, while the hasChanges flag can still be
 * set afterwards. Callers chain checks through ifSuccessful, which runs the next check only while
 * no reason is set, and turn a failure into a localized text with getTestCallValidationMessage.
 * FailingReason gives each reason an explicit integer code, which valueOf(int) maps back to a
 * constant.
 */
package com.soldara.raven.beans.testruninitalisation;

import com.atlassian.jira.util.I18nHelper;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.Nullable;

public class TestCallValidationResult {
    /**
     * Null means success; isUnsuccessful, isSuccessful and the message lookup all derive from
     * whether this is set.
     */
    private final FailingReason failReason;
    /**
     * Independent of the outcome: it starts false in every instance and changes only through
     * setHasChanges.
     */
    private boolean hasChanges;

    private TestCallValidationResult(@Nullable FailingReason failReason) {
        this.failReason = failReason;
        this.hasChanges = false;
    }

    public void setHasChanges(boolean hasChanges) {
        this.hasChanges = hasChanges;
    }

    public boolean hasChanges() {
        return this.hasChanges;
    }

    public static TestCallValidationResult success() {
        return new TestCallValidationResult(null);
    }

    public static TestCallValidationResult fail(FailingReason reason) {
        return new TestCallValidationResult(reason);
    }

    public static TestCallValidationResult failDueToDeletedIssue() {
        return new TestCallValidationResult(FailingReason.DELETED_ISSUE);
    }

    /**
     * Rejects null with a NullPointerException, so the returned instance always reports a failure.
     */
    public static TestCallValidationResult failDueToReason(@Nonnull FailingReason reason) {
        Objects.requireNonNull(reason);
        return new TestCallValidationResult(reason);
    }

    public static TestCallValidationResult failDueToInvalidIssueOrTestType() {
        return new TestCallValidationResult(FailingReason.INVALID_TYPE);
    }

    public static TestCallValidationResult failDueToCircularDependency() {
        return new TestCallValidationResult(FailingReason.CIRCULAR_DEPENDENCY);
    }

    public static TestCallValidationResult failDueToMaxFinalComplexitySurpassed() {
        return new TestCallValidationResult(FailingReason.FINAL_COMPLEXITY_SURPASSED);
    }

    public static TestCallValidationResult failDueToMaxDepthSurpassed() {
        return new TestCallValidationResult(FailingReason.DEPTH_SURPASSED);
    }

    public static TestCallValidationResult failDueToInvalidBrowsePermission() {
        return new TestCallValidationResult(FailingReason.NO_BROWSE_PERMISSION);
    }

    public Optional<FailingReason> getFailReason() {
        return Optional.ofNullable(failReason);
    }

    public boolean isUnsuccessful() {
        return this.getFailReason().isPresent();
    }

    public boolean isSuccessful() {
        return !isUnsuccessful();
    }

    /**
     * Returns empty for a success. For a failure it looks up the i18n key for the reason, and
     * FINAL_COMPLEXITY_SURPASSED and DEPTH_SURPASSED also pass a fixed number (200 and 5) as the
     * message argument.
     */
    public Optional<String> getTestCallValidationMessage(I18nHelper i18n) {
        if (isSuccessful()) {
            return Optional.empty();
        }

        if (failReason == null) {
            return Optional.empty();
        }

        switch (failReason) {
            case DELETED_ISSUE:
                return Optional.of(i18n.getText("raven-modular-tests.invalid-test-call.testrun.error.called-test-not-found"));
            case INVALID_TYPE:
                return Optional.of(i18n.getText("raven-modular-tests.invalid-test-call.testrun.error.invalid-issue-type"));
            case CIRCULAR_DEPENDENCY:
                return Optional.of(i18n.getText("raven-modular-tests.invalid-test-call.testrun.error.circular-dependency"));
            case FINAL_COMPLEXITY_SURPASSED:
                return Optional.of(i18n.getText("raven-modular-tests.invalid-test-call.testrun.error.final-complexity-surpassed", 200));
            case DEPTH_SURPASSED:
                return Optional.of(i18n.getText("raven-modular-tests.invalid-test-call.testrun.error.depth-surpassed", 5));
            case NO_BROWSE_PERMISSION:
                return Optional.of(i18n.getText("raven-modular-tests.invalid-test-call.testrun.error.no-browse-permission"));
            // Covers any constant without a case of its own above, so a newly added reason still
            // gets the generic unknown-reason text.
            default:
                return Optional.of(i18n.getText("raven-modular-tests.invalid-test-call.testrun.error.unknown-reason"));
        }
    }

    /**
     * Executes the given function only if the current test call is valid
     *
     * @param supplier
     *          function to execute
     * @return supplier result, or a failed result with the current reason
     */
    public TestCallValidationResult ifSuccessful(Supplier<TestCallValidationResult> supplier) {
        // On failure the supplier is never called, and a new failure with the same reason is
        // returned whose hasChanges starts false instead of copying this flag. For example,
        // checkA().ifSuccessful(() -> checkB()) yields checkA's reason if it failed, else checkB's
        // result.
        return isSuccessful()
                ? supplier.get()
                : TestCallValidationResult.fail(failReason);
    }

    /**
     * Each constant carries its own integer code, independent of declaration order, so reordering
     * the constants does not change getValue.
     */
    public enum FailingReason {
        DELETED_ISSUE(0),
        INVALID_TYPE(1),
        CIRCULAR_DEPENDENCY(2),
        FINAL_COMPLEXITY_SURPASSED(3),
        DEPTH_SURPASSED(4),
        NO_BROWSE_PERMISSION(5);

        private final int value;

        FailingReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Overloads the built-in name-based valueOf with a lookup by code that scans all
         * constants. For example, 4 gives DEPTH_SURPASSED, while 6 or -1 gives an empty Optional
         * instead of throwing.
         */
        public static Optional<FailingReason> valueOf(int value) {
            return Stream.of(FailingReason.values())
                    .filter(reason -> reason.getValue() == value)
                    .findFirst();
        }
    }
}
