/*
 * Turns on test run notifications for one project, chosen by the project key in a posted form, and
 * sends the browser back to the page it came from. doSave looks up the project, asks
 * RavenNotificationSchemeManager to enable the notifications, and redirects with
 * XrayTestRunNotificationsEnabled=true, or false when no project matches the key. The return
 * address is the Referer header with its query removed, kept only when isLocalUrl accepts it;
 * otherwise it is the site root.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.notification.RavenNotificationSchemeManager;

import java.net.URI;
import java.net.URISyntaxException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class EnableTestRunNotificationsAction extends JiraWebActionSupport {

    private final RavenNotificationSchemeManager ravenNotificationSchemeManager;

    public EnableTestRunNotificationsAction(RavenNotificationSchemeManager ravenNotificationSchemeManager) {
        this.ravenNotificationSchemeManager = ravenNotificationSchemeManager;
    }

    @RequiresXsrfCheck
    public String doSave() {
        String projectKey = getHttpRequest().getParameter("project");
        Project project = getProjectManager().getProjectObjByKey(projectKey);
        // An unknown or missing key leaves the notification scheme untouched.
        if(project == null) {
            return redirectToCaller("?XrayTestRunNotificationsEnabled=false");
        }
        ravenNotificationSchemeManager.enableTestRunNotifications(project);
        return redirectToCaller("?XrayTestRunNotificationsEnabled=true");
    }

    private String getCleanSourceUrl() {
        String referer = getHttpRequest().getHeader("referer");
        if (referer == null) {
            return "/";
        }
        // For example, .../Page.jspa?a=1 becomes .../Page.jspa before the result flag is appended.
        String sourceUrl = referer.split("\\?")[0];
        return isLocalUrl(sourceUrl) ? sourceUrl : "/";
    }

    private boolean isLocalUrl(String url) {
        try {
            URI uri = new URI(url);
            if (uri.isAbsolute()) {
                String scheme = uri.getScheme();
                return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                        && uri.getHost() != null && uri.getHost().equalsIgnoreCase(getHttpRequest().getServerName());
            }
            // Relative paths pass, but one that starts with // names another host and fails; an
            // absolute URL must use http or https and name this server's host, compared ignoring
            // case.
            return uri.getRawAuthority() == null && !url.startsWith("//");
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private String redirectToCaller(String paramsToAppend) {
        String sourceUrl = getCleanSourceUrl();
        return getRedirect(sourceUrl + paramsToAppend);
    }

}
