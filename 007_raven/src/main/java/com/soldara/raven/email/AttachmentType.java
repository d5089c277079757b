package com.soldara.raven.email;

import java.util.ArrayList;
import java.util.List;

/**
 * Images sent inline with the emails, by the name the templates use and the resource they come
 * from.
 */
public enum AttachmentType {
    /**
     * The content id must match the name the templates use: getAttachmentParams maps "testIcon" to
     * "cid:testIcon". The path is a class-loader resource, and its extension sets the content type
     * (".png" gives image/png).
     */
    TEST_ICON("testIcon", "images/email/test.png"),
    TEST_EXECUTION_ICON("testExecutionIcon", "images/email/test-execution.png"),
    SUB_TEST_EXECUTION_ICON("subTestExecutionIcon", "images/email/sub-test-execution.png"),
    TEST_PLAN_ICON("testPlanIcon", "images/email/test-plan.png"),
    DETAILS_VIEW_ICON("detailsViewIcon", "images/email/details-view.png");

    private final String contentId;
    private final String resourcePath;

    AttachmentType(String contentId, String resourcePath) {
        this.contentId = contentId;
        this.resourcePath = resourcePath;
    }

    public String getContentId() {
        return contentId;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    /**
     * The icons of a test run email: the test, its execution (a sub-task execution when not a
     * Test Execution), the plans when there are any, and the details link. The order of the run
     * among the runs shown does not change the icons.
     */
    public static List<AttachmentType> getTestRunAttachments(boolean isTestExecution, boolean hasTestPlans, int order) {
        // Always in this order. For example, a sub-task execution without plans gives TEST_ICON,
        // SUB_TEST_EXECUTION_ICON, DETAILS_VIEW_ICON.
        List<AttachmentType> types = new ArrayList<>();
        types.add(TEST_ICON);
        types.add(isTestExecution ? TEST_EXECUTION_ICON : SUB_TEST_EXECUTION_ICON);
        if (hasTestPlans) {
            types.add(TEST_PLAN_ICON);
        }
        types.add(DETAILS_VIEW_ICON);
        return types;
    }
}
