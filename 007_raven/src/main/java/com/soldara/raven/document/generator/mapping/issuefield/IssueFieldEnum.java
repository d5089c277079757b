/*
 * Ties each issue-field constant to a fixed lookup string and resolves strings back to constants.
 * Both static lookups scan every constant in declaration order and compare the input with
 * getName() by exact, case-sensitive equality, so no trimming or case folding takes place.
 * getByName returns the matching constant, while isIssueField only reports whether one exists.
 */
package com.soldara.raven.document.generator.mapping.issuefield;

import java.util.Arrays;
import java.util.Optional;

public enum IssueFieldEnum {
    /**
     * Keys must match character for character. Most are joined words, but some, such as "Epic
     * Link", "Current Date" and "Due Date", contain spaces, so "EpicLink" or "epic link" finds
     * nothing.
     */
    ACTIVITY_ENTRIES_COUNT("ActivityEntriesCount"),
    ACTIVITY_ENTRIES("ActivityEntries"),
    AFFECTED_VERSIONS_LIST("AffectedVersionsList"),
    AFFECTED_VERSIONS("AffectedVersions"),
    AGGREGATE_ORIGINAL_ESTIMATE("AggregateOriginalEstimate"),
    AGGREGATE_ORIGINAL_ESTIMATE_FORMATTED("AggregateOriginalEstimateFormatted"),

    AGGREGATE_REMAINING_ESTIMATE("AggregateRemainingEstimate"),
    AGGREGATE_REMAINING_ESTIMATE_FORMATTED("AggregateRemainingEstimateFormatted"),
    AGGREGATE_TIME_SPENT("AggregateTimeSpent"),
    AGGREGATE_TIME_SPENT_FORMATTED("AggregateTimeSpentFormatted"),

    ASSIGNEE_USER_DISPLAY_NAME("AssigneeUserDisplayName"),
    ASSIGNEE_USER_EMAIL_ADDRESS("AssigneeUserEmailAddress"),
    ASSIGNEE_USER_NAME("AssigneeUserName"),
    /**
     * The key is "AssigneeGroups", not "AssigneeUserGroups". USER_NAME ("Username") and ISSUE_URL
     * ("URL") also have keys that differ from their constant names.
     */
    ASSIGNEE_USER_GROUPS("AssigneeGroups"),
    ATTACHMENTS("Attachments"),
    ATTACHMENTS_COUNT("AttachmentsCount"),
    BELONGS_TO_EPIC("BelongsToEpic"),
    EPIC_LINK("Epic Link"),
    COMMENTS("Comments"),
    COMMENTS_COUNT("CommentsCount"),
    COMPONENTS("Components"),
    COMPONENTS_COUNT("ComponentsCount"),
    CREATED("Created"),
    CURRENT_DATE("Current Date"),
    CURRENT_DATE_TIME("Current Date Time"),
    ESTIMATED_TIME("EstimatedTime"),
    FIX_VERSIONS("FixVersions"),
    FIX_VERSIONS_LIST("FixVersionsList"),
    FIX_VERSIONS_RELEASE_DATE("FixVersionsReleaseDate"),
    FIX_VERSIONS_RELEASE_DATE_LIST("FixVersionsReleaseDateList"),
    HISTORY_ENTRIES("HistoryEntries"),
    HISTORY_ENTRIES_COUNT("HistoryEntriesCount"),
    IMAGES("Images"),
    IMAGES_COUNT("ImagesCount"),
    ISSUETYPE_DESCRIPTION("IssueTypeDescription"),
    ISSUETYPE_DESCRIPTION_TRANSLATED("IssueTypeDescriptionTranslated"),
    ISSUETYPE_NAME("IssueTypeName"),
    ISSUETYPE_NAME_TRANSLATED("IssueTypeNameTranslated"),
    ISSUE_TYPE("Issue Type"),
    LABELS("Labels"),
    LABELSCOUNT("LabelsCount"),
    LINKS("Links"),
    LINKS_COUNT("LinksCount"),
    ORIGINAL_ESTIMATE("OriginalEstimate"),
    ORIGINAL_ESTIMATE_FORMATTED("OriginalEstimateFormatted"),
    PARENT("Parent"),
    PARENT_ISSUE_DESCRIPTION("ParentIssueDescription"),
    PARENT_ISSUE_KEY("ParentIssueKey"),
    PARENT_ISSUE_ID("ParentIssueId"),
    PRIORITY("Priority"),
    PRIORITY_TRANSLATED("PriorityTranslated"),
    PRIORITY_DESCRIPTION("PriorityDescription"),
    PRIORITY_DESCRIPTION_TRANSLATED("PriorityDescriptionTranslated"),
    PROJECT("Project"),
    PROJECT_KEY("ProjectKey"),
    PROJECT_VERSIONS("ProjectVersions"),
    PROJECT_VERSIONS_COUNT("ProjectVersionsCount"),
    REMAINING_ESTIMATE("RemainingEstimate"),
    REMAINING_ESTIMATE_FORMATTED("RemainingEstimateFormatted"),
    REPORTER_ID("ReporterId"),
    REPORTER_USER_DISPLAY_NAME("ReporterUserDisplayName"),
    REPORTER_USER_EMAIL_ADDRESS("ReporterUserEmailAddress"),
    REPORTER_USER_NAME("ReporterUserName"),
    REPORTER_GROUPS("ReporterGroups"),
    RESOLUTION("Resolution"),
    RESOLUTION_TRANSLATED("ResolutionTranslated"),
    RESOLVED("Resolved"),
    RESOLUTION_DESCRIPTION("ResolutionDescription"),
    /**
     * RESOLUTION_DESC and RESOLUTION_DESCRIPTION are separate constants with separate keys, so
     * "ResolutionDesc" resolves only to RESOLUTION_DESC.
     */
    RESOLUTION_DESC("ResolutionDesc"),
    RESOLUTION_DESCRIPTION_TRANSLATED("ResolutionDescriptionTranslated"),
    /**
     * These differ only by a space: "SecurityLevel" resolves to SECURITY_LEVEL_OLD and "Security
     * Level" resolves to SECURITY_LEVEL.
     */
    SECURITY_LEVEL_OLD("SecurityLevel"),
    SECURITY_LEVEL("Security Level"),
    SECURITY_LEVEL_ID("SecurityLevelId"),
    STATUS("Status"),
    STATUS_TRANSLATED("StatusTranslated"),
    STATUS_TRANSITIONS_COUNT("StatusTransitionsCount"),
    STATUS_TRANSITIONS("StatusTransitions"),
    STATUS_DESCRIPTION("StatusDescription"),
    STATUS_DESCRIPTION_TRANSLATED("StatusDescriptionTranslated"),
    SPRINT("Sprint"),
    SUBTASKS("Subtasks"),
    SUBTASKS_COUNT("SubtasksCount"),
    TIME_SPENT("Time Spent"),
    UPDATED("Updated"),
    USER_NAME("Username"),
    USER_DISPLAY_NAME("UserDisplayName"),
    USER_EMAIL_ADDRESS("UserEmailAddress"),
    WATCHERS("Watchers"),
    WATCHES("Watches"),
    COMMITS("Commits"),
    BRANCHES("Branches"),
    PULL_REQUESTS("PullRequests"),
    BUILDS("Builds"),
    REVIEWS("Reviews"),
    WORKLOGS("Worklogs"),
    WORKLOGS_COUNT("WorklogsCount"),
    RESOLUTION_DATE("ResolutionDate"),
    ISSUE_URL("URL"),
    DUE_DATE("Due Date"),
    ENVIRONMENT("Environment");


    /**
     * Each constructor call passes a string literal, so this key is never null. That lets the
     * lookups call equals on it without a null check.
     */
    private String name;

    IssueFieldEnum(String name) {
        this.name = name;
    }

    /**
     * Given an IssueFieldName in a String format, returns a corresponding IssueFieldEnum.
     *
     * @param issueFieldName IssueFieldName
     * @return the matching IssueFieldEnum, or an empty Optional if none matches
     */
    public static Optional<IssueFieldEnum> getByName(String issueFieldName) {
        // values() returns a fresh array on every call, and the stream checks the constants one by
        // one. A null or unknown input gives Optional.empty(), because equals(null) is false. If
        // two keys were ever equal, findFirst would return the constant declared earlier.
        return Arrays.stream(IssueFieldEnum.values())
                .filter(ife -> ife.getName().equals(issueFieldName))
                .findFirst();
    }

    /**
     * Given an IssueFieldName String, show if it's a default issue field or not.
     *
     * @param issueFieldName IssueFieldName
     * @return true if some IssueFieldEnum has this name
     */
    public static boolean isIssueField(String issueFieldName) {
        // Uses the same exact match as getByName and gives the same answer as
        // getByName(issueFieldName).isPresent(). It returns false for null or unknown input.
        return Arrays.stream(IssueFieldEnum.values())
                .anyMatch(ife -> ife.getName().equals(issueFieldName));
    }

    /**
     * Returns the lookup key, not the enum's name(). For example, EPIC_LINK.getName() is "Epic
     * Link" while EPIC_LINK.name() is "EPIC_LINK".
     */
    public String getName() {
        return this.name;
    }
}
