/*
 * Runs all of its work before the chain and then always hands on the request. When the request
 * carries a taskId for a finished task and the session holds a bulk edit bean for a delete, a
 * migrate, or an edit of the issue type, it finds the test repository leaves of the selected test
 * issues. Those leaves are removed through the test repository manager, and each folder that held
 * them is saved. Any failure is logged, and the chain still runs exactly once from the finally
 * block.
 */
package com.soldara.raven.servlet.filter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.task.TaskDescriptor;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.Folder;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRepositoryManager;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Once a bulk delete, migrate or issue type edit task has finished, hands the affected test leaves
 * to the test repository and updates their folders.
 * It expects the bean in the session and the task id as query param.
 */
@RavenComponent
public class BulkDeleteOperationInterceptor extends AbstractServletFilter {

    /**
     * Compared case-insensitively against the bean's operation name in isBulkOperationAllowed, and
     * exactly in the leaf filter of doHttpFilter.
     */
    private static final String BULK_DELETE_OPERATION_NAME = "BulkDelete";
    private static final String BULK_MIGRATE_OPERATION_NAME = "BulkMigrate";
    private static final String BULK_EDIT_OPERATION_NAME = "BulkEdit";
    private static final String BULK_EDIT_FIELD_NAME = "issuetype";

    private final TaskManager taskManager;
    private final FolderRepository folderRepository;
    private final TestRepositoryManager testRepositoryManager;
    private final RavenIssueTypeService ravenIssueTypeService;

    public BulkDeleteOperationInterceptor(TaskManager taskManager, FolderRepository folderRepository, TestRepositoryManager testRepositoryManager, RavenIssueTypeService ravenIssueTypeService) {
        this.taskManager = taskManager;
        this.folderRepository = folderRepository;
        this.testRepositoryManager = testRepositoryManager;
        this.ravenIssueTypeService = ravenIssueTypeService;
    }

    @Override
    protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            final HttpSession session = request.getSession(false);
            final String taskId = request.getParameter("taskId");
            // Short-circuit order means the taskId is parsed only when the session and parameter
            // exist. A non-numeric taskId throws NumberFormatException, which is caught and
            // logged.
            if (session != null && taskId != null && isBulkOperationFinished(Long.parseLong(taskId))) {
                // A missing or wrongly typed bean becomes a NullPointerException here, which is
                // caught and logged, and nothing is removed.
                @SuppressWarnings("unchecked") BulkEditBean beanBeforeEdit = BulkEditBean.class.cast(Objects.requireNonNull(getBulkEditBean(session, BulkEditBean.class)));

                if (isBulkOperationAllowed(beanBeforeEdit)) {
                    // A leaf is kept if its entity id is among the bean's project ids, or if the
                    // operation name equals "BulkDelete" exactly, in which case every leaf of the
                    // selected tests is kept. Example: a migrate with project ids {10} and leaves
                    // with entity ids 10 and 20 keeps only the first.
                    List<Leaf> leaves = getLeaves(
                            filterTestIssues(beanBeforeEdit.getSelectedIssues())).stream()
                            .filter(entry -> beanBeforeEdit.getProjectIds().contains(entry.getEntityId()) || beanBeforeEdit.getOperationName().equals(BULK_DELETE_OPERATION_NAME)
                            ).collect(Collectors.toList());
                    // Collected before removeLeaves; as a set, a folder holding several removed
                    // leaves is saved once.
                    Set<Folder> folders = getFolders(leaves);
                    testRepositoryManager.removeLeaves(leaves, beanBeforeEdit);
                    folders.forEach(folderRepository::saveFolder);
                }

            }

        } catch (Throwable e) {
            handleThrowable(e);
        } finally {
            // Runs whether or not the work above failed; an exception thrown by the chain itself
            // propagates.
            chain.doFilter(request, response);
        }


    }

    @Nullable
    private <B extends BulkEditBean> B getBulkEditBean(HttpSession session, Class<B> type) {
        final Object temp = session.getAttribute("jira.bulkeditbean");
        if (type.isInstance(temp)) {
            return type.cast(temp);
        }
        return null;
    }

    /**
     * An unknown task id gives false, so nothing is done.
     */
    private boolean isBulkOperationFinished(long taskId) {
        final TaskDescriptor<?> task = taskManager.getTask(taskId);

        if (task == null) {
            return false;
        }

        return task.isFinished();
    }

    /**
     * Each test id can map to zero or more leaves, and all of them are flattened into one list in
     * selection order.
     */
    private List<Leaf> getLeaves(List<Issue> filteredSelectedIssues) {
        List<Long> ids = filteredSelectedIssues.stream()
                .map(Issue::getId)
                .collect(Collectors.toList());
        return ids.stream()
                .map(folderRepository::findLeavesByTestId)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private Set<Folder> getFolders(List<Leaf> leaves) {
        return leaves.stream().map(Leaf::getFolder).collect(Collectors.toSet());
    }

    /**
     * Delete and migrate always qualify; an edit qualifies only when its field values include the
     * issuetype field.
     */
    private boolean isBulkOperationAllowed(BulkEditBean beanBeforeEdit) {
        return beanBeforeEdit.getOperationName().equalsIgnoreCase(BULK_DELETE_OPERATION_NAME)
                || beanBeforeEdit.getOperationName().equalsIgnoreCase(BULK_MIGRATE_OPERATION_NAME)
                || (beanBeforeEdit.getOperationName().equalsIgnoreCase(BULK_EDIT_OPERATION_NAME)
                && beanBeforeEdit.getFieldValues().containsKey(BULK_EDIT_FIELD_NAME));
    }

    /**
     * Keeps only the issues that ravenIssueTypeService.isTest accepts.
     */
    private List<Issue> filterTestIssues(List<Issue> selectedIssues) {
        return selectedIssues.stream().filter(ravenIssueTypeService::isTest).collect(Collectors.toList());
    }


}
