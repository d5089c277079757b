/*
 * Builds the lookup that pairs each iterable collection key with the name of its count entry, such
 * as "comments" with "CommentsCount". Each call returns a new mutable HashMap holding 29 entries,
 * so a caller may change its copy without touching anyone else's. Keys are matched
 * case-sensitively, and their casing is mixed, as "testruns" against "testPlans", so a lookup must
 * use the exact spelling.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper;

import java.util.HashMap;
import java.util.Map;

public final class WordIterationHelper
{
    /**
     * Three of the count names are kept as constants, while the other values are written inline in
     * the map below.
     */
    private static final String COMMENTS_COUNT = "CommentsCount";
    private static final String LINKS_COUNT = "LinksCount";
    private static final String SUBTASKS_COUNT = "SubtasksCount";
    
    private WordIterationHelper()
    {
    }

    public static Map<String, Object> iterationDefinition()
    {
        // The map is rebuilt on every call rather than cached in a static field.
        Map<String, Object> map = new HashMap<>(28);
        map.put("subtasks", SUBTASKS_COUNT);
        map.put("links", LINKS_COUNT);
        map.put("comments", COMMENTS_COUNT);
        map.put("worklogs", "WorklogsCount");
        map.put("jqlissues", "JQLIssuesCount");
        map.put("teststeps", "TestStepsCount");
        map.put("preconditions", "PreConditionsCount");
        map.put("testPlans", "TestPlansCount");
        map.put("testExecutions", "TestExecutionsCount");
        map.put("tests", "TestsCount");
        map.put("components", "ComponentsCount");
        map.put("images", "ImagesCount");
        map.put("statusTransitions", "StatusTransitionsCount");
        map.put("testruns", "TestRunsCount");
        map.put("attachments", "AttachmentsCount");
        map.put("sprints", "SprintsCount");
        map.put("activityEntries", "ActivityEntriesCount");
        map.put("labels", "LabelsCount");
        map.put("projectVersions", "ProjectVersionsCount");
        map.put("commits", "CommitsCount");
        map.put("pullRequests", "PullRequestsCount");
        map.put("branches", "BranchesCount");
        map.put("builds", "BuildsCount");
        map.put("reviews", "ReviewsCount");
        map.put("children","ChildrenCount");
        map.put("approvals", "ApprovalsCount");
        map.put("usersApprovals", "UsersApprovalsCount");
        map.put("historyEntries", "HistoryEntriesCount");
        map.put("parameters", "ParametersCount");

        return map;
    }

}
