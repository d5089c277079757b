package com.soldara.raven.rest.internal;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.ValidationError;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.rest.helpers.GadgetTitleParameter;
import com.soldara.raven.rest.internal.chart.ChartPriorityException;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Optional;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Lookups go through the Jira managers passed in, and error texts come from the given I18nHelper.
 */
public class ParameterUtilImpl implements ParameterUtil {

    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final VersionManager versionManager;
    private final ConstantsManager constantsManager;
    private final SearchRequestManager searchRequestManager;
    private final RavenIssueTypeService issueTypeService;
    private final I18nHelper i18n;

    public ParameterUtilImpl(IssueManager issueManager, ProjectManager projectManager, VersionManager versionManager,
                             ConstantsManager constantsManager, SearchRequestManager searchRequestManager,
                             RavenIssueTypeService issueTypeService, I18nHelper i18n) {
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.versionManager = versionManager;
        this.constantsManager = constantsManager;
        this.searchRequestManager = searchRequestManager;
        this.issueTypeService = issueTypeService;
        this.i18n = i18n;
    }

    /**
     * The parse errors of a query, joined by spaces.
     */
    public static String getErrorMessages(SearchService.ParseResult parseResult) {
        // Joins the messages with single spaces, giving an empty string when there are none.
        return String.join(" ", parseResult.getErrors().getErrorMessages());
    }

    @Override
    public Optional<Priority> findPriority(String priority) throws ChartPriorityException {
        if (StringUtils.isBlank(priority)) {
            return Optional.empty();
        }
        // The trimmed value matches a priority id exactly or a name in any case, and the first
        // match in the manager's order wins. The error message quotes the untrimmed input.
        String value = priority.trim();
        Optional<Priority> found = constantsManager.getPriorities().stream()
                .filter(p -> value.equals(p.getId()) || value.equalsIgnoreCase(p.getName()))
                .findFirst();
        if (!found.isPresent()) {
            throw new ChartPriorityException(Response.Status.BAD_REQUEST, "Invalid priority '" + priority + "'");
        }
        return found;
    }

    @Override
    public Optional<Priority> parsePriority(String priority) throws ChartPriorityException {
        return findPriority(priority);
    }

    @Override
    public Optional<Project> findProject(String projectKey) {
        // The key is trimmed but not upper-cased. A key naming no project also gives empty,
        // because the null lookup result maps to empty.
        return Optional.ofNullable(projectKey)
                .filter(StringUtils::isNotBlank)
                .map(key -> projectManager.getProjectObjByKey(key.trim()));
    }

    @Override
    public Optional<Version> getVersion(Long versionId) throws ChartPriorityException {
        if (versionId == null) {
            return Optional.empty();
        }
        // A null id gives empty, but an unknown id throws with NOT_FOUND.
        Version version = versionManager.getVersion(versionId);
        if (version == null) {
            throw new ChartPriorityException(Response.Status.NOT_FOUND, i18n.getText("common.error.invalid-version"));
        }
        return Optional.of(version);
    }

    @Override
    public Optional<Issue> getIssue(String issueKey, RavenIssueType issueType) throws ChartPriorityException {
        if (StringUtils.isBlank(issueKey)) {
            return Optional.empty();
        }
        // A numeric id is resolved to its key first. A missing issue and one of another type both
        // throw the same NOT_FOUND message.
        Issue issue = issueManager.getIssueObject(resolveIssueKey(issueKey));
        if (issue == null || !issueTypeService.isIssueOfType(issue, issueType)) {
            throw new ChartPriorityException(Response.Status.NOT_FOUND, i18n.getText("common.label.issue-not-found", issueKey));
        }
        return Optional.of(issue);
    }

    @Override
    public Optional<GadgetTitleParameter> parseExecScope(String execScope) {
        try {
            // Only an IllegalArgumentException from fromName is turned into empty.
            return Optional.of(GadgetTitleParameter.fromName(execScope));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Integer> parseNumberResults(String numberResults) {
        String value = StringUtils.trim(numberResults);
        // At most 9 digits keeps parseInt in range: 999,999,999 is below 2,147,483,647. isNumeric
        // rejects null, empty and signed text, so "-5" gives empty. "0012" gives 12, and "0" is
        // dropped by the filter.
        if (!StringUtils.isNumeric(value) || value.length() > 9) {
            return Optional.empty();
        }
        return Optional.of(Integer.parseInt(value)).filter(number -> number > 0);
    }

    @Override
    public String resolveIssueKey(String issueKeyOrId) {
        String value = StringUtils.trim(issueKeyOrId);
        // Fewer than 19 digits keeps Long.valueOf in range: the largest, 999,999,999,999,999,999,
        // is below about 9.22e18. A number naming no issue falls through and is returned as is.
        if (StringUtils.isNumeric(value) && value.length() < 19) {
            Issue issue = issueManager.getIssueObject(Long.valueOf(value));
            if (issue != null) {
                return issue.getKey();
            }
        }
        // Non-numeric input is taken as a key and upper-cased, so "abc-1" becomes "ABC-1". Null
        // input returns null.
        return StringUtils.upperCase(value);
    }

    @Override
    public String toIssueKey(String issueKeyOrId) {
        return resolveIssueKey(issueKeyOrId);
    }

    @Override
    public Optional<ValidationError> validateExecScope(String parameterName, String execScope, String testPlanKey) {
        // Only the test plan scope is checked. An unknown or missing scope gives no error.
        if (parseExecScope(execScope).orElse(null) != GadgetTitleParameter.TEST_PLAN) {
            return Optional.empty();
        }
        if (StringUtils.isBlank(testPlanKey)) {
            return Optional.of(new ValidationError(parameterName, i18n.getText("gadgetutils.errors.testplan.empty-key")));
        }
        Issue testPlan = issueManager.getIssueObject(resolveIssueKey(testPlanKey));
        if (testPlan == null || !issueTypeService.isTestPlan(testPlan)) {
            return Optional.of(new ValidationError(parameterName, i18n.getText("common.errors.testplan.not-testplan", testPlanKey)));
        }
        return Optional.empty();
    }

    @Override
    public Optional<ValidationError> validateExecutionScope(String parameterName, String execScope, String testPlanKey) {
        return validateExecScope(parameterName, execScope, testPlanKey);
    }

    @Override
    public Optional<ValidationError> validateScopeParameter(String parameterName, String execScope, String testPlanKey) {
        return validateExecScope(parameterName, execScope, testPlanKey);
    }

    @Override
    public Optional<ValidationError> validateParameter(String parameterName, String execScope, String testPlanKey) {
        return validateExecScope(parameterName, execScope, testPlanKey);
    }

    @Override
    public Optional<ValidationError> validateParameter(String parameterName, String execScope, Long versionId) {
        if (parseExecScope(execScope).orElse(null) != GadgetTitleParameter.VERSION) {
            return Optional.empty();
        }
        // Only the version scope is checked. There, a null id and an unknown id give the same
        // error.
        if (versionId == null || versionManager.getVersion(versionId) == null) {
            return Optional.of(new ValidationError(parameterName, i18n.getText("common.error.invalid-version")));
        }
        return Optional.empty();
    }

    @Override
    public Optional<ValidationError> validateParameter(String parameterName, String savedFilterId) {
        // Accepts both "filter-10100" and "10100". The 18 digit limit keeps Long.valueOf in range,
        // and the condition order runs the lookup only for such numbers. Blank input fails
        // isNumeric and gives the error, whose message quotes the raw input.
        String value = StringUtils.removeStart(StringUtils.trim(savedFilterId), "filter-");
        if (!StringUtils.isNumeric(value) || value.length() > 18
                || searchRequestManager.getSearchRequestById(Long.valueOf(value)) == null) {
            return Optional.of(new ValidationError(parameterName, i18n.getText("gadget.common.errors.filter-notfound", savedFilterId)));
        }
        return Optional.empty();
    }

    @Override
    public Optional<ValidationError> validateIssueKey(String parameterName, String issueKey) {
        if (StringUtils.isBlank(issueKey)) {
            return Optional.of(new ValidationError(parameterName, i18n.getText("gadgetutils.errors.testplan.empty-key")));
        }
        // Any issue type passes, unlike getIssue, and a numeric id is resolved to its key first.
        if (issueManager.getIssueObject(resolveIssueKey(issueKey)) == null) {
            return Optional.of(new ValidationError(parameterName, i18n.getText("common.label.issue-not-found", issueKey)));
        }
        return Optional.empty();
    }
}
