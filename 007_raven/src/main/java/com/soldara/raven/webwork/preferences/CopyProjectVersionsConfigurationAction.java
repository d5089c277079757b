/*
 * Copies project versions from one project into one or more others when a form is posted, then
 * sends the browser back to the page it came from. doSave resolves the xrayProject key and every
 * project value into Project objects, calls ProjectUtil.copyProjectsVersions, and redirects with
 * versionsCopied=true or false. The return address comes from the Referer header with its query
 * removed, and is kept only when isLocalUrl accepts it; otherwise it is the site root.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.util.ProjectUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class CopyProjectVersionsConfigurationAction extends JiraWebActionSupport {

    private static final Logger LOG = LoggerFactory.getLogger(CopyProjectVersionsConfigurationAction.class);

    private static final String XRAY_PROJECT = "xrayProject";
    private static final String PROJECT = "project";

    @RequiresXsrfCheck
    public String doSave() {

        String xrayProjectKey = null;
        Project xrayProject;
        List<Project> selectedProjects = new ArrayList<>();
        if (request.getParameter(XRAY_PROJECT) != null) {
            xrayProjectKey = request.getParameter(XRAY_PROJECT);
        }
        // Runs even when the parameter was absent, in which case the key passed is null.
        xrayProject = getProjectManager().getProjectObjByKey(xrayProjectKey);

        if (request.getParameter(PROJECT) != null) {
            // getParameterValues returns every value of a repeated parameter, so
            // project=A&project=B leads to two lookups.
            List<String> projectKeys = new ArrayList<>(Arrays.asList(request.getParameterValues(PROJECT)));
            for (String projectKey : projectKeys) {
                Project selectPrj = getProjectManager().getProjectObjByKey(projectKey);
                selectedProjects.add(selectPrj);
            }
        }

        // The list is empty only when no project parameter was sent; either condition skips the
        // copy and reports versionsCopied=false.
        if (xrayProject == null || selectedProjects.isEmpty()) {
            LOG.error("Error getting parameters");
            return redirectToCaller("?versionsCopied=false");
        }

        ProjectUtil.copyProjectsVersions(xrayProject, selectedProjects);

        return redirectToCaller("?versionsCopied=true");
    }

    private String getCleanSourceUrl() {

        String referer = request.getHeader("referer");
        if (referer == null) {
            return "/";
        }
        // For example, .../Page.jspa?x=1 becomes .../Page.jspa, so the flag appended later starts
        // a fresh query string.
        String sourceUrl = referer.split("\\?")[0];
        return isLocalUrl(sourceUrl) ? sourceUrl : "/";
    }

    private boolean isLocalUrl(String url) {
        try {
            URI uri = new URI(url);
            if (uri.isAbsolute()) {
                String scheme = uri.getScheme();
                return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                        && uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
            }
            // A relative path such as /secure/Page.jspa passes; a value that begins with // names
            // another host and is rejected, and a malformed value fails parsing and yields false.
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
