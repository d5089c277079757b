/*
 * Turns request parameters into a JQL query and redirects the browser to the issue navigator with
 * it. Every do* command starts a pair list with reset=true and adds jqlQuery only when the
 * referenced keys or types resolve. It then adds navType and URL-encodes the list as UTF-8 after
 * the navigator path. Issue keys are resolved through the issue manager, while ancestors, defects
 * and issue types come from the Raven services. When inputs are missing or unresolved the redirect
 * still happens without a query. The exception is doIssueType, which returns permissionviolation
 * when the user can browse no project.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.action.util.navigator.IssueNavigatorType;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.DefectService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Action that redirects to the issue navigator with a JQL query built from the request parameters.
 */
@SupportedMethods({
        // GET, POST and DELETE are all accepted; each command method also carries the XSRF check.
        RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE
})
public class SearchIssueAction extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;
    // The same permission id is used for the current-project lookup and for the fallback project
    // list, so both choose projects under one permission.
    private static final int PERMISSION = 10;
    // The trailing '?' lets the encoded pair list be appended directly.
    private static final String ISSUE_NAVIGATOR = "/secure/IssueNavigator.jspa?";

    private final UserProjectHistoryManager projectHistoryManager;
    private final IssueManager issueManager;
    private final RequirementService requirementService;
    private final DefectService defectService;
    private final RavenIssueTypeService issueTypeService;

    /**
     * Constructor to get beans injected
     * @param projectHistoryManager UserProjectHistoryManager
     * @param issueManager IssueManager
     * @param defectService DefectService
     * @param requirementService RequirementService
     * @param issueTypeService RavenIssueTypeService
     */
    public SearchIssueAction(UserProjectHistoryManager projectHistoryManager,
                             IssueManager issueManager,
                             RequirementService requirementService,
                             DefectService defectService,
                             RavenIssueTypeService issueTypeService) {
        this.projectHistoryManager = projectHistoryManager;
        this.issueManager = issueManager;
        this.requirementService = requirementService;
        this.defectService = defectService;
        this.issueTypeService = issueTypeService;
    }

    /**
     * Searches the issues of the requested issue types in the current (or first browsable) project.
     *
     * @return the Action response
     * @throws Exception passes exceptions up
     */
    @RequiresXsrfCheck
    public String doIssueType() throws Exception {
        // The raw List only ever holds BasicNameValuePair entries and is passed as is to
        // URLEncodedUtils.format.
        List list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("reset", "true"));

        // Multi-valued parameter; each value is a Raven issue type name resolved in the loop
        // below.
        final String[] issueTypes = request.getParameterValues("issuetype");

        if (issueTypes.length > 0) {
            // The user's current project is preferred. Without one, the first project from
            // getBrowsableProjects is used, and an empty list yields permissionviolation instead
            // of a redirect.
            Project project = this.projectHistoryManager.getCurrentProject(PERMISSION, UserUtil.getLoggedInUser());
            if (project == null) {
                List<Project> projects = this.getBrowsableProjects();
                if (projects == null || projects.size() == 0) {
                    return "permissionviolation";
                } else if (projects.size() > 0) {
                    project = projects.get(0);
                }
            }
            // Project and types are filtered by numeric id. Example: project 10000 with resolved
            // types 10100 and 10101 builds 'project = 10000 and issuetype in (10100, 10101, ',
            // which the trim below completes.
            String queryFilter = "project = " + project.getId() + " and issuetype in (";
            for (String sIssueTypeRaven : issueTypes) {
                // Names are trimmed before lookup. A name that matches no Raven type, or whose
                // type the service returns as null, is skipped instead of failing the request.
                RavenIssueType issueTypeRaven = RavenIssueType.valueOfByName(sIssueTypeRaven.trim());
                if (issueTypeRaven != null) {
                    IssueType issueType = this.issueTypeService.getIssueType(issueTypeRaven);
                    if (issueType != null) {
                        queryFilter += issueType.getId() + ", ";
                    }
                }
            }
            // Cuts the trailing ', ' left by the loop and closes the list, turning the example
            // above into '... in (10100, 10101)'.
            queryFilter = queryFilter.substring(0, queryFilter.length() - 2) + ")";
            list.add(new BasicNameValuePair("jqlQuery", queryFilter));
        }

        // The navigator mode comes from the user's cookie: SIMPLE gives navType=simple, and any
        // other type gives advanced.
        if (IssueNavigatorType.getFromCookie(request).compareTo(IssueNavigatorType.SIMPLE) == 0) {
            list.add(new BasicNameValuePair("navType", "simple"));
        } else {
            list.add(new BasicNameValuePair("navType", "advanced"));
        }

        // format joins the pairs with '&' and form-encodes them. Example: with no issuetype values
        // the target is the navigator path followed by 'reset=true&navType=simple' or
        // '...=advanced'.
        return getRedirect(ISSUE_NAVIGATOR + URLEncodedUtils.format(list, "UTF-8"));
    }


    // Lists the test ancestor requirements of the issue named by the issueKey parameter.
    @RequiresXsrfCheck
    public String doTestRequirements() throws Exception {

        List list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("reset", "true"));

        String requirementKey = request.getParameter("issueKey");

        // A missing parameter or an unknown key both leave out jqlQuery, so only reset and navType
        // are sent.
        if (requirementKey != null) {

            MutableIssue req = this.issueManager.getIssueObject(requirementKey);

            if (req != null) {

                // Iterables.transform returns a lazy view, so the service result is walked again
                // by both the join and the isEmpty check below.
                Iterable<String> requirementKeyList = Iterables.transform(requirementService.getTestAncestorRequirements(req), new Function<Issue, String>() {
                    @Override
                    public String apply(Issue issue) {
                        return issue.getKey();
                    }
                });

                // Example: ancestors REQ-1 and REQ-2 yield "issueKey in (REQ-1, REQ-2)"; with no
                // ancestors a query that matches no issue is used.
                String joinedKeys = Joiner.on(", ").join(requirementKeyList);

                // The contradictory key condition keeps the query valid JQL where an empty 'in ()'
                // list would not be.
                String queryFilter = Iterables.isEmpty(requirementKeyList)
                        ? "issueKey = " + req.getKey() + " and issueKey != " + req.getKey()
                        : "issueKey in (" + joinedKeys + ")";

                list.add(new BasicNameValuePair("jqlQuery", queryFilter));
            }
        }

        if (IssueNavigatorType.getFromCookie(request).compareTo(IssueNavigatorType.SIMPLE) == 0) {
            list.add(new BasicNameValuePair("navType", "simple"));
        } else {
            list.add(new BasicNameValuePair("navType", "advanced"));
        }

        return getRedirect(ISSUE_NAVIGATOR + URLEncodedUtils.format(list, "UTF-8"));

    }

    // Lists the defects linked to the test in issueKey within the test execution in testExecKey;
    // both keys must be given and both must resolve.
    @RequiresXsrfCheck
    public String doTestDefects() throws Exception {

        List list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("reset", "true"));

        String testKey = request.getParameter("issueKey");
        String testExecKey = request.getParameter("testExecKey");

        if (testKey != null && testExecKey != null) {

            MutableIssue test = this.issueManager.getIssueObject(testKey);
            MutableIssue testExec = this.issueManager.getIssueObject(testExecKey);

            if (test != null && testExec != null) {

                Iterable<String> defectsKeys = Iterables.transform(defectService.getDefectIssues(test, testExec), new Function<Issue, String>() {
                    @Override
                    public String apply(Issue issue) {
                        return issue.getKey();
                    }
                });

                // Defect keys are joined the same way; zero defects gives a query that matches no issue.
                String joinedKeys = Joiner.on(", ").join(defectsKeys);

                // With no defects, the always-false condition is built on the test's key,
                // mirroring doTestRequirements.
                String queryFilter = Iterables.isEmpty(defectsKeys)
                        ? "issueKey = " + test.getKey() + " and issueKey != " + test.getKey()
                        : "issueKey in (" + joinedKeys + ")";

                list.add(new BasicNameValuePair("jqlQuery", queryFilter));

            }
        }

        if (IssueNavigatorType.getFromCookie(request).compareTo(IssueNavigatorType.SIMPLE) == 0) {
            list.add(new BasicNameValuePair("navType", "simple"));
        } else {
            list.add(new BasicNameValuePair("navType", "advanced"));
        }

        return getRedirect(ISSUE_NAVIGATOR + URLEncodedUtils.format(list, "UTF-8"));
    }

    // Lists the tests of the execution named by issueKey through the testExecutionTests JQL
    // function, e.g. 'issue in testExecutionTests(TE-5)'.
    @RequiresXsrfCheck
    public String doTestExecTests() throws Exception {
        List list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("reset", "true"));

        String testExecKey = request.getParameter("issueKey");

        // The key is only checked to exist. The raw parameter text, not the resolved issue's key,
        // is placed in the query.
        if ((testExecKey != null) && (this.issueManager.getIssueObject(testExecKey) != null)) {
            String queryFilter = "issue in testExecutionTests(" + testExecKey + ")";
            list.add(new BasicNameValuePair("jqlQuery", queryFilter));
        }

        // navType is fixed to advanced here and the cookie is not read.
        list.add(new BasicNameValuePair("navType", "advanced"));

        return getRedirect(ISSUE_NAVIGATOR + URLEncodedUtils.format(list, "UTF-8"));
    }

    // Inverse of doTestExecTests: lists the executions that contain the test named by issueKey,
    // using the testTestExecutions function, again with the raw parameter text.
    @RequiresXsrfCheck
    public String doTestTestExecs() throws Exception {
        List list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("reset", "true"));

        String testKey = request.getParameter("issueKey");

        if ((testKey != null) && (this.issueManager.getIssueObject(testKey) != null)) {
            String queryFilter = "issue in testTestExecutions(" + testKey + ")";
            list.add(new BasicNameValuePair("jqlQuery", queryFilter));
        }

        list.add(new BasicNameValuePair("navType", "advanced"));

        return getRedirect(ISSUE_NAVIGATOR + URLEncodedUtils.format(list, "UTF-8"));
    }

    // Narrows the test's executions to those whose Test Plan field equals the given plan key. This
    // command reads testIssueKey and testPlanIssueKey, not issueKey.
    @RequiresXsrfCheck
    public String doTestTestExecsInTestPlan() throws Exception {
        List list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("reset", "true"));

        String testKey = request.getParameter("testIssueKey");
        String testPlanKey = request.getParameter("testPlanIssueKey");

        // isNotBlank rejects null, empty and whitespace-only values before any lookup.
        if (StringUtils.isNotBlank(testKey) && StringUtils.isNotBlank(testPlanKey)) {
            MutableIssue test = this.issueManager.getIssueObject(testKey);
            MutableIssue testPlan = this.issueManager.getIssueObject(testPlanKey);
            if (test != null && testPlan != null) {
                // The field name is quoted because it contains a space. Example: test T-1 and plan
                // P-2 give 'issue in testTestExecutions(T-1) and "Test Plan"=P-2'.
                String queryFilter = "issue in testTestExecutions(" + testKey + ") and \"Test Plan\"=" + testPlanKey;
                list.add(new BasicNameValuePair("jqlQuery", queryFilter));
            }
        }

        list.add(new BasicNameValuePair("navType", "advanced"));

        return getRedirect(ISSUE_NAVIGATOR + URLEncodedUtils.format(list, "UTF-8"));
    }



    // Copies the permitted projects into a list so doIssueType can take the first by index; the
    // order is whatever the permission manager returns.
    private List<Project> getBrowsableProjects() {
        Collection<Project> permittedProjects = getPermissionManager().getProjects(PERMISSION, UserUtil.getLoggedInUser());
        return new ArrayList<>(permittedProjects);
    }

}
