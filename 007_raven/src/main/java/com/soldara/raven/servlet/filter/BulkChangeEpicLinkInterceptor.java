/*
 * Wraps a request around a bulk edit and publishes one EpicLinkChangeEvent with the ids of the
 * epics it touches. Before the chain, it reads the bulk edit bean from the existing session and,
 * if the bean's actions include the epic link field, records the epic each selected issue
 * currently links to. After the chain, it adds the epic named by the bean's new field value and
 * publishes the collected ids when there are any. It overrides doHttpFilter directly, so the base
 * doBefore/doAfter hooks are not used. Failures on either side are logged through handleThrowable
 * and never stop the chain.
 */
package com.soldara.raven.servlet.filter;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.event.EpicLinkChangeEvent;
import com.soldara.raven.gh.GreenHopperIntegration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Publishes {@link EpicLinkChangeEvent} for the epics affected by a bulk edit of the epic link field,
 * read from the bulk edit bean in the request's session.
 */

@RavenComponent
public class BulkChangeEpicLinkInterceptor extends AbstractServletFilter {

    private final EventPublisher eventPublisher;
    private final IssueManager issueManager;
    private final GreenHopperIntegration greenHopperIntegration;
    private final RavenConfiguration config;

    public BulkChangeEpicLinkInterceptor(
            EventPublisher eventPublisher,
            IssueManager issueManager,
            GreenHopperIntegration greenHopperIntegration,
            RavenConfiguration config
    ) {
        this.eventPublisher = eventPublisher;
        this.issueManager = issueManager;
        this.greenHopperIntegration = greenHopperIntegration;
        this.config = config;
    }

    @Override
    protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        CustomField epicField = greenHopperIntegration.getEpicLinkField();
        // With tracking off or no epic link field available, the request passes through untouched.
        if (!config.isEpicLinkTrackingEnabled() || epicField == null) {
            chain.doFilter(request, response);
            return;
        }

        final String epicLinkCustomFieldId = epicField.getId();
        // A set, so ten selected issues in the same epic contribute one id.
        Set<Long> affectedEpics = new HashSet<>();

        @SuppressWarnings("unchecked") BulkEditBean beanBeforeEdit = null;

        try {
            // getSession(false) does not create a session; with none there is no bean and nothing
            // is published.
            final HttpSession session = request.getSession(false);
            if (session != null) {
                beanBeforeEdit = getBulkEditBean(session, BulkEditBean.class);
            }

            // collect epics that are not actual a target of operation, but affected by it
            if (beanBeforeEdit != null
                    && beanBeforeEdit.getActions() != null
                    && beanBeforeEdit.getActions().containsKey(epicLinkCustomFieldId)) {
                beanBeforeEdit.getSelectedIssues().forEach(
                        affectedIssue -> {
                            // Read before the chain runs, so this is the epic the issue is linked
                            // to before the edit.
                            Issue epicLink = (Issue) affectedIssue.getCustomFieldValue(epicField);
                            if (epicLink != null) {
                                affectedEpics.add(epicLink.getId());
                            }
                        }
                );
            }


        } catch (Throwable e) {
            handleThrowable(e);
        }
        // chain block
        chain.doFilter(request, response);

        try {
            if (beanBeforeEdit != null
                    && beanBeforeEdit.getActions() != null
                    && beanBeforeEdit.getActions().containsKey(epicLinkCustomFieldId)) {
                // Expects the new field value to be an epic key String; any other type throws
                // ClassCastException, which is logged and publishes nothing.
                final String epicKey = (String) beanBeforeEdit.getFieldValues().get(epicLinkCustomFieldId);
                if (epicKey != null) {
                    final Issue epic = issueManager.getIssueObject(epicKey);
                    if (epic != null) {
                        affectedEpics.add(epic.getId());
                    }

                }
                // Publishes only inside the epic-link branch, with a list copy of the set.
                if (!affectedEpics.isEmpty()) {
                    eventPublisher.publish(new EpicLinkChangeEvent(new ArrayList<>(affectedEpics)));
                }

            }
        } catch (Throwable e) {
            handleThrowable(e);
        }
    }

    @Nullable
    private <B extends BulkEditBean> B getBulkEditBean(HttpSession session, Class<B> type) {
        // Returns the "jira.bulkeditbean" session attribute only if it is an instance of the
        // requested type; null or any other type gives null.
        final Object temp = session.getAttribute("jira.bulkeditbean");
        if (type.isInstance(temp)) {
            return type.cast(temp);
        }
        return null;
    }

}
