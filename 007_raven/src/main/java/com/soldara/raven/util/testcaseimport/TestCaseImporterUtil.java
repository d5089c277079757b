/*
 * Answers questions about a running CSV test case import and builds the redirect URL back to the
 * importer pages. The ownership checks go from the logged-in user's id to the owner id stored on
 * the importer's data bean. At each step, a missing controller, importer, bean or user gives a
 * negative answer rather than an error. The redirect URL joins the importer base URL, a progress
 * page chosen from the step counters, and the external system and XSRF token as query parameters.
 */
package com.soldara.raven.util.testcaseimport;

import com.atlassian.jira.entity.WithId;
import com.atlassian.jira.plugins.importer.extensions.ImporterController;
import com.atlassian.jira.plugins.importer.imports.importer.JiraDataImporter;
import com.atlassian.jira.plugins.importer.web.ImporterProcessSupport;
import com.atlassian.jira.project.Project;
import com.soldara.raven.csvimport.CsvImportDataBean;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.util.UserUtil;

import java.util.Optional;

public final class TestCaseImporterUtil {

    /**
     * A null controller or a null importer both read as no import running.
     */
    public static boolean isTestCaseImportInProcess(ImporterController controller) {
        if (controller == null) return false;

        final JiraDataImporter importer = controller.getImporter();
        return importer != null && importer.isRunning();
    }

    /**
     * The two admin checks short-circuit, so the owner lookup runs only for users who are neither
     * global nor project admins.
     */
    public static boolean canOverrideTestCaseImportInProcess(ImporterController controller, PermissionService service, Project project) {
        return service.isAdmin() || service.isProjectAdmin(project) || userIsTestCaseImportOwner(controller);
    }

    public static String getImportOwnerLabel(ImporterController controller) {
        return userIsTestCaseImportOwner(controller) ? "(started by you)" : "(started by another user)";
    }

    /**
     * An empty logged-in user Optional skips both map steps and ends in false.
     */
    private static boolean userIsTestCaseImportOwner(ImporterController controller) {
        return UserUtil
                .getLoggedInUserOpt()
                .map(WithId::getId)
                .map(userId -> isSameUserAsTestCaseImportOwner(controller, userId))
                .orElse(false);
    }

    /**
     * Long.equals compares values, so equal ids match even when they are different boxed objects.
     */
    private static boolean isSameUserAsTestCaseImportOwner(ImporterController controller, Long userId) {
        return getTestCaseImportOwnerId(controller)
                .filter(ownerId -> ownerId.equals(userId))
                .isPresent();
    }

    /**
     * Any failure yields empty through the catch, whether it is a null importer, a null data bean
     * or a bean that is not a CsvImportDataBean.
     */
    private static Optional<Long> getTestCaseImportOwnerId(ImporterController controller) {
        if (controller == null) return Optional.empty();

        final JiraDataImporter importer = controller.getImporter();
        try {
            return Optional.ofNullable(((CsvImportDataBean) importer.getDataBean()).getOwnerId());
        } catch (Exception exception) {
            return Optional.empty();
        }
    }

    public static String redirectToImportPage(ImporterProcessSupport support) {
        return support.getRedirect(getImportPageRedirectUrl(support), false);
    }

    public static String getImportPageRedirectUrl(ImporterProcessSupport support) {
        // A null support gives an empty string rather than a partial URL.
        if (support == null) return "";

        return support.getImporterBaseUrlWithSlash() + getProgressPage(support) + "?externalSystem=" + support.getExternalSystem() + "&atl_token=" + support.getXsrfToken();
    }

    /**
     * Example: at step 3 of 3 this picks controller2's progress page, or the logs page when
     * controller2 is null; at step 2 of 3 it always picks the logs page.
     */
    private static String getProgressPage(ImporterProcessSupport support) {
        if (support.getCurrentStep() >= support.getTotalSteps()) {
            return support.getController2() != null ? support.getController2().getProgressPageName() : "ImporterLogsPage!import.jspa";
        } else {
            return "ImporterLogsPage!import.jspa";
        }
    }
}
