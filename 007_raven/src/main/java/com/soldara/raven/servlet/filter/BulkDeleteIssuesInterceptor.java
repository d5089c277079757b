/*
 * Before the chain, reads the bulk edit bean from the existing session and gathers the ids of
 * requirements tied to each selected issue. Tests contribute their ancestor requirements and test
 * sets contribute their parent requirements. Because this lookup runs before the chain, it sees
 * the links as they stand before the request is processed. After the chain, one
 * RequirementTestsChangeEvent is published if any id was found. The bean's operation name is not
 * checked.
 */
package com.soldara.raven.servlet.filter;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.event.RequirementTestsChangeEvent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Publishes {@link RequirementTestsChangeEvent} for the requirements linked to the tests and test sets
 * selected in the bulk edit bean of the request's session.
 */
@RavenComponent
public class BulkDeleteIssuesInterceptor extends AbstractServletFilter {


    private final EventPublisher eventPublisher;
    private final RavenIssueTypeService issueTypeService;
    private final RequirementService requirementService;

    public BulkDeleteIssuesInterceptor(EventPublisher eventPublisher, RavenIssueTypeService issueTypeService, RequirementService requirementService) {
        this.eventPublisher = eventPublisher;
        this.issueTypeService = issueTypeService;
        this.requirementService = requirementService;
    }

    @Override
    protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // A set, so a requirement shared by several selected tests is published once.
        Set<Long> affectedRequirements = new HashSet<>();
        @SuppressWarnings("unchecked") BulkEditBean beanBeforeEdit = null;
        try {
            final HttpSession session = request.getSession(false);
            if (session != null) {
                beanBeforeEdit = getBulkEditBean(session, BulkEditBean.class);
            }

            if (beanBeforeEdit != null && beanBeforeEdit.getSelectedIssues() != null) {
                // return parents from test and testset
                for (final Issue issue : beanBeforeEdit.getSelectedIssues()) {
                    // The TEST check comes first; an issue that is neither a test nor a test set
                    // adds nothing.
                    if (issueTypeService.isIssueOfType(issue, RavenIssueType.TEST)) {
                        requirementService.getTestAncestorRequirements(issue).forEach(requirement -> affectedRequirements.add(requirement.getId()));
                    } else if (issueTypeService.isIssueOfType(issue, RavenIssueType.TESTSET)) {
                        requirementService.getTestSetParentRequirements(issue).forEach(requirement -> affectedRequirements.add(requirement.getId()));
                    }
                }

            }

        } catch (Throwable e) {
            // A failure part-way leaves the ids gathered so far in the set, and those are still
            // published after the chain.
            handleThrowable(e);
        }

        // chain block
        chain.doFilter(request, response);

        try {
            if (!affectedRequirements.isEmpty()) {
                // Passes the set itself rather than a copy.
                eventPublisher.publish(new RequirementTestsChangeEvent(affectedRequirements));
            }
        } catch (Throwable e) {
            handleThrowable(e);
        }
    }

    @Nullable
    private <B extends BulkEditBean> B getBulkEditBean(HttpSession session, Class<B> type) {
        // Same session lookup as in the other bulk interceptors: null unless the attribute is a
        // BulkEditBean.
        final Object temp = session.getAttribute("jira.bulkeditbean");
        if (type.isInstance(temp)) {
            return type.cast(temp);
        }
        return null;
    }
}
