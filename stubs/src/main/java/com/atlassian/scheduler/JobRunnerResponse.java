// Stand-in for the Atlassian scheduler API (com.atlassian.scheduler).
package com.atlassian.scheduler;

/**
 * The outcome of one run of a scheduled job.
 */
public final class JobRunnerResponse {

    private final String outcome;
    private final String message;

    private JobRunnerResponse(String outcome, String message) {
        this.outcome = outcome;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse("SUCCESS", null);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse("FAILED", message);
    }

    public static JobRunnerResponse aborted(String message) {
        return new JobRunnerResponse("ABORTED", message);
    }

    @Override
    public String toString() {
        return message == null ? outcome : outcome + ": " + message;
    }
}
