// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.bean;

import javax.servlet.http.HttpSession;
import webwork.action.ActionContext;

public class BulkEditBeanSessionHelper {
    public static final String SESSION_KEY = "jira.bulkeditbean";

    public BulkEditBean getFromSession() {
        if (ActionContext.getRequest() == null) {
            return null;
        }
        HttpSession session = ActionContext.getRequest().getSession(false);
        return session == null ? null : (BulkEditBean) session.getAttribute(SESSION_KEY);
    }
}
