package com.soldara.jiraxporter.commons.document.builder.api.progress;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;

/**
 * Progress of one export process: the issues (or sheets) to build, the one being built, and the
 * steps done within it. The percentage counts whole issues plus the share done of the current one.
 */
public abstract class ExportProgressInfo {

    private final String processId;
    private int totalIssues = 1;
    private int currentIssue;
    private int maxProgress;
    private int currentProgress;
    /**
     * -1 is never a real percentage, so the first progress call always reports.
     */
    private int lastPercentage = -1;

    protected ExportProgressInfo(String processId) {
        this.processId = processId;
    }

    public String getProcessId() {
        return processId;
    }

    public void setTotalIssues(int totalIssues) {
        // Kept at 1 or more so the percentage never divides by zero.
        this.totalIssues = Math.max(1, totalIssues);
    }

    public void setCurrentIssue(int currentIssue) {
        this.currentIssue = currentIssue;
        // Each new issue starts its steps again from zero.
        this.currentProgress = 0;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public int getPercentage() {
        double issueShare = maxProgress > 0 ? Math.min(1d, (double) currentProgress / maxProgress) : 0d;
        // With 4 issues and issue 1 at 30 of 60 steps: (1 + 0.5) * 100 / 4 = 37.
        int percentage = (int) (((currentIssue + issueShare) * 100d) / totalIssues);
        // Capped at 99, so this class never reports 100.
        return Math.max(0, Math.min(99, percentage));
    }

    /**
     * Records the steps done in the current issue; the manager is told when the percentage moved.
     */
    public void setCurrentProgress(int currentProgress, ExportProgressManager manager) throws ProcessException {
        this.currentProgress = currentProgress;
        // Reports only when the percentage moves, so most step updates make no manager call.
        if (getPercentage() != lastPercentage) {
            updateProcess(manager);
        }
    }

    /**
     * Reports the current percentage to the manager.
     */
    public void updateProcess(ExportProgressManager manager) throws ProcessException {
        lastPercentage = getPercentage();
        manager.updateProgress(this, lastPercentage, ExportProgressStatus.PROCESSING);
    }
}
