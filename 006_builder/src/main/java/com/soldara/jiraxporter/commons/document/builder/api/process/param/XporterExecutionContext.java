/*
 * Lists the contexts an export can run in. Each of the 20 constants carries a display label and an
 * isAutomation flag. Five are flagged: DOCUMENT_POST_FUNCTION, EMAIL_POST_FUNCTION,
 * SCHEDULED_REPORT, XPORTER_POST_FUNCTION and AUTOMATION_FOR_JIRA. notAutomatic and automatic
 * split values() by that flag into two disjoint lists, each in declaration order.
 */
package com.soldara.jiraxporter.commons.document.builder.api.process.param;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum XporterExecutionContext {

    DOCUMENT_POST_FUNCTION("DOCUMENT POST FUNCTION",true),
    EMAIL_POST_FUNCTION("EMAIL POST FUNCTION",true),
    SINGLE_ISSUE("SINGLE ISSUE",false),
    MULTI_ISSUE("MULTI ISSUE",false),
    MULTI_OBJECT("MULTI OBJECT",false),
    SCHEDULED_REPORT("SCHEDULED REPORT",true),
    STRUCTURE_REPORT("STRUCTURE REPORT",false),
    SERVICE_DESK_REPORT("SERVICE DESK REPORT",false),
    XPORTER_REPORTS("XPORTER REPORTS",false),
    XLSX_CURRENT_FIELDS("XLSX CURRENT FIELDS",false),
    XPORTER_POST_FUNCTION("XPORTER POST FUNCTION",true),
    AGILE_RELEASES("AGILE RELEASES",false),
    AGILE_RELEASES_DETAIL_ALL("AGILE RELEASES DETAIL ALL",false),
    AGILE_RELEASES_DETAIL_SELECTION("AGILE RELEASES DETAIL SELECTION",false),
    AGILE_BACKLOG("AGILE BACKLOG",false),
    AGILE_ACTIVE_SPRINT("AGILE ACTIVE SPRINT",false),
    AGILE_ACTIVE_SPRINT_COLUMN("AGILE ACTIVE SPRINT COLUMN",false),
    SERVICE_DESK_REPORT_REQUESTS("SERVICE DESK REPORT REQUESTS",false),
    SERVICE_DESK_REPORT_QUEUE("SERVICE DESK REPORT QUEUE",false),
    AUTOMATION_FOR_JIRA("AUTOMATION FOR JIRA",true);

    /**
     * Label with spaces in place of underscores, e.g. "SINGLE ISSUE"; it is separate from name().
     */
    private String context;

    private boolean isAutomation;

    XporterExecutionContext(String context, boolean isAutomation) {
        this.context = context;
        this.isAutomation = isAutomation;
    }

    public String getContext() {
        return this.context;
    }

    public boolean isAutomation() {
        return this.isAutomation;
    }

    /**
     * Builds a new list on each call; with the constants shown it holds 15 entries.
     */
    public static List<XporterExecutionContext> notAutomatic(){
        return Arrays.stream(values()).filter(context -> !context.isAutomation()).collect(Collectors.toList());
    }

    /**
     * Builds a new list on each call; with the constants shown it holds 5 entries.
     */
    public static List<XporterExecutionContext> automatic(){
        return Arrays.stream(values()).filter(XporterExecutionContext::isAutomation).collect(Collectors.toList());
    }
}
