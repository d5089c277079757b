/*
 * Carries one export's state through template processing. It holds fixed inputs (app source,
 * execution context, page-break type, attachments flag, progress info, settings) alongside mutable
 * loop-control state: break and continue flags, for-nesting depth, iterator variables and
 * aggregator bookkeeping. Each create factory sets toContinue to true and fills in defaults, using
 * a Never page break or no attachments where not given. Only stopProcess clears toContinue, and
 * nothing here sets it back.
 */
package com.soldara.jiraxporter.commons.document.builder.api.process.param;

import com.soldara.jiraxporter.commons.document.builder.api.format.AppSource;
import com.soldara.jiraxporter.commons.document.builder.api.format.XporterBreakPageType;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.api.settings.Settings;
import lombok.Getter;
import lombok.Setter;

import java.util.HashMap;
import java.util.Map;

public class ProcessParameters {
    private boolean toContinue = true;
    private AppSource appSource;
    private XporterExecutionContext xporterExecutionContext;
    private XporterBreakPageType breakPageType;
    private boolean toIncludeAttachments;
    private ExportProgressInfo exportProgressInfo;
    @Getter
    private boolean isToForContinue = false;
    @Getter
    private boolean isToBreak = false;
    @Getter
    @Setter
    private int breakContinueRow = 0;
    @Getter
    @Setter
    private boolean decrementStaticIndex = false;
    /**
     * Maps a variable name to an integer. The getter hands out this same map, so callers update it
     * in place.
     */
    private Map<String, Integer> iteratorVars = new HashMap<>();
    @Getter
    private int forLevel = 0;
    @Getter
    @Setter
    private int aggregatorEndLine = 0;
    @Getter
    private boolean isLastAggregatorCount = false;
    @Getter
    @Setter
    private boolean isInsideAggregator = false;

    @Getter
    @Setter
    private Settings settings;

    /**
     * Stores every argument as given, with no null checks; settings can be replaced later through
     * its Lombok setter.
     */
    public ProcessParameters(boolean toContinue, AppSource appSource, XporterExecutionContext xporterExecutionContext, XporterBreakPageType breakPageType, boolean toIncludeAttachments, ExportProgressInfo exportProgressInfo, Settings settings) {
        this.toContinue = toContinue;
        this.appSource = appSource;
        this.xporterExecutionContext = xporterExecutionContext;
        this.breakPageType = breakPageType;
        this.toIncludeAttachments = toIncludeAttachments;
        this.exportProgressInfo = exportProgressInfo;
        this.settings = settings;
    }

    /**
     * Defaults to XporterBreakPageType.Never and excludes attachments.
     */
    public static ProcessParameters create(AppSource appSource, XporterExecutionContext xporterExecutionContext,
            ExportProgressInfo exporterProcessInfo, Settings settings) {
        return new ProcessParameters(true, appSource, xporterExecutionContext, XporterBreakPageType.Never, false,
                exporterProcessInfo, settings);
    }
    
    /**
     * Keeps the given page-break type and excludes attachments.
     */
    public static ProcessParameters create(AppSource appSource, XporterExecutionContext xporterExecutionContext,
            XporterBreakPageType breakPageType, ExportProgressInfo exporterProcessInfo, Settings settings) {
        return new ProcessParameters(true, appSource, xporterExecutionContext, breakPageType, false,
                exporterProcessInfo, settings);
    }
    
    /**
     * Keeps the given attachments flag with XporterBreakPageType.Never; it overloads the previous
     * factory by boolean versus enum in the third position.
     */
    public static ProcessParameters create(AppSource appSource, XporterExecutionContext xporterExecutionContext,
            boolean toIncludeAttachments, ExportProgressInfo exporterProcessInfo, Settings settings) {
        return new ProcessParameters(true, appSource, xporterExecutionContext, XporterBreakPageType.Never,
                toIncludeAttachments, exporterProcessInfo, settings);
    }
    
    public boolean isToContinue() {
        return toContinue;
    }

    public void stopProcess() {
        this.toContinue = false;
    }

    public AppSource getAppSource() {
        return appSource;
    }

    public XporterExecutionContext getXporterExecutionContext() {
        return this.xporterExecutionContext;
    }

    public XporterBreakPageType getBreakPageType() {
        return this.breakPageType;
    }

    public ExportProgressInfo getExportProgressInfo() { return exportProgressInfo; }

    /**
     * Lets the progress tracker be swapped after construction, unlike the other fixed inputs.
     */
    public void setExportProgressInfo(ExportProgressInfo epi) { exportProgressInfo = epi; }

    public boolean isToIncludeAttachments() {
        return toIncludeAttachments;
    }

    public void setToIncludeAttachments(boolean toIncludeAttachments) {
        this.toIncludeAttachments = toIncludeAttachments;
    }

    public void setIsToForContinue(boolean isToForContinue) {
        this.isToForContinue = isToForContinue;
    }

    public void setIsToBreak(boolean isToBreak) {
        this.isToBreak = isToBreak;
    }

    public void setIsLastAggregatorCount(boolean isLastAggregatorCount) {
        this.isLastAggregatorCount = isLastAggregatorCount;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Integer> getIteratorVars() {
        return iteratorVars;
    }

    public void incrementForLevel() {
        this.forLevel++;
    }

    public void decrementForLevel() {
        this.forLevel--;
    }

}
