/*
 * Jira web action that checks whether an issue holds anything Cucumber to export and, if it does,
 * records an analytics event and hands the request to the Cucumber export servlet with the issue
 * id in the path. doDefault checks the license first and then calls validateIssue. validateIssue
 * applies a per-type Cucumber lookup to Test, Test Set, Test Execution and Sub-Task Test Execution
 * issues, and a requirement-test lookup to issues the requirement service reports as requirements.
 * Each check returns an Optional view name, where empty means go on, and adds its error message to
 * the action first so the view can show it.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.LicenseStatus;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestType;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.analytics.XrayEventPublisherService;

import java.util.EnumSet;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class CucumberExportTestsAction extends AbstractIssueSelectAction {

    private static final Logger LOG = LoggerFactory.getLogger(CucumberExportTestsAction.class);

    private static final long serialVersionUID = -1970846676714230034L;

    // The numeric issue id, not the key, is appended after the trailing slash; issue id 10200
    // gives "/plugins/servlet/raven/cucumber/export/10200".
    private static final String CUCUMBER_EXPORT_SERVLET = "/plugins/servlet/raven/cucumber/export/";
    private static final String LICENSE_ERROR_VIEW = "license_error";
    // Returned when the issue is of an exportable kind but holds no Cucumber test, as opposed to
    // the framework's ERROR view for a missing or wrongly typed issue.
    private static final String EMPTY_VIEW = "empty";

    private final IssueManager issueManager;
    private final RavenIssueLinkManager issueLinkManager;
    private final RavenCustomFieldValueProvider valueProvider;
    private final TestRunManager testRunManager;
    private final LicenseService licenseService;
    private final RavenIssueTypeService issueTypeService;
    private final XrayEventPublisherService publisherService;
    private final RequirementService requirementService;
    private final XsrfTokenGenerator xsrfGenerator;
    private final I18nHelper i18n;

    public CucumberExportTestsAction(IssueManager issueManager,
                                     RavenIssueLinkManager issueLinkManager,
                                     RavenCustomFieldValueProvider valueProvider,
                                     TestRunManager testRunManager,
                                     LicenseService licenseService,
                                     RavenIssueTypeService issueTypeService,
                                     XrayEventPublisherService publisherService,
                                     RequirementService requirementService,
                                     XsrfTokenGenerator xsrfGenerator,
                                     I18nHelper i18n) {
        this.issueManager = issueManager;
        this.issueLinkManager = issueLinkManager;
        this.valueProvider = valueProvider;
        this.testRunManager = testRunManager;
        this.licenseService = licenseService;
        this.issueTypeService = issueTypeService;
        this.publisherService = publisherService;
        this.requirementService = requirementService;
        this.xsrfGenerator = xsrfGenerator;
        this.i18n = i18n;
    }

    @Override
    @RequiresXsrfCheck
    protected String doExecute() {
        // A plain execute does no work and goes straight back to this action's default command
        // with the same issue id and a fresh XSRF token, because doDefault also requires the XSRF check.
        return getRedirect("/secure/CucumberTests!default.jspa?id=" + getId() + "&atl_token=" + xsrfGenerator.generateToken());
    }

    // The license check runs before the issue lookup, so with an invalid license even a request
    // for a missing issue ends in license_error. The analytics event is published only after
    // validation passes, so rejected requests are not counted.
    @RequiresXsrfCheck
    public String doDefault() {

        LicenseStatus licenseStatus = this.licenseService.getLicenseStatus();
        if (!licenseStatus.isValid()) {
            addErrorMessage(licenseStatus.getMessage());
            return LICENSE_ERROR_VIEW;
        }

        LOG.info("Exporting Test Execution cucumber tests...");

        Issue issue = getIssueObject();
        Optional<String> errorView = validateIssue(issue);
        if (errorView.isPresent()) {
            return errorView.get();
        }

        publisherService.publish(AnalyticsEventType.EXPORTED_CUCUMBER_TESTS);

        LOG.info("Redirecting to Export Cucumber Tests servlet...");
        return returnComplete(CUCUMBER_EXPORT_SERVLET + issue.getId());
    }

    // A null issue stops at once with ERROR. When the type lookup gives null the plugin-type
    // checks are skipped, and the requirement check runs for every issue that gets past them. An
    // issue that is neither a plugin type nor a requirement passes, and is redirected to the
    // servlet.
    private Optional<String> validateIssue(Issue issue) {
        if (issue == null) {
            addErrorMessage(i18n.getText("export-tests.error.id-required"));
            return Optional.of(ERROR);
        }
        RavenIssueType issueType = issueTypeService.getIssueTypeDef(issue.getIssueType());

        if (issueType != null) {
            Optional<String> error = validateRavenIssue(issue, issueType);
            if (error.isPresent()) {
                return error;
            }
        }

        return validateRequirementIssue(issue);
    }

    // Any plugin issue type outside these four is rejected with ERROR and the request id in the
    // message. For the four accepted types a missing Cucumber test gives EMPTY_VIEW instead. The
    // switch needs no default because the set check has already turned away every other value.
    private Optional<String> validateRavenIssue(Issue issue, RavenIssueType issueType) {
        if (!EnumSet.of(RavenIssueType.TEST, RavenIssueType.TESTSET, RavenIssueType.TESTEXECUTION, RavenIssueType.SUBTASKTESTEXECUTION)
                .contains(issueType)) {
            addErrorMessage(i18n.getText("export-tests.error.not-valid-export-type", getId()));
            return Optional.of(ERROR);
        }

        switch (issueType) {
            case TEST:
                if (!isCucumberTest(issue)) {
                    LOG.info("Test '" + issue.getKey() + "' is not of type Cucumber.");
                    addErrorMessage(i18n.getText("export-cucumber-tests.error.invalid-test-type", issue.getKey()));
                    return Optional.of(EMPTY_VIEW);
                }
                break;
            case TESTSET:
                if (!testSetHasCucumberTests(issue)) {
                    LOG.info("No Cucumber Tests where found in Test Set issue '" + issue.getKey() + "'");
                    addErrorMessage(i18n.getText("export-cucumber-tests.error.no-cucumber-for-test-issue", issue.getKey()));
                    return Optional.of(EMPTY_VIEW);
                }
                break;
            case TESTEXECUTION:
                if (!testExecutionHasCucumberTests(issue)) {
                    LOG.info("No Cucumber Tests where found in Test Execution issue '" + issue.getKey() + "'");
                    addErrorMessage(i18n.getText("export-cucumber-tests.error.no-cucumber-for-test-execution", issue.getKey()));
                    return Optional.of(EMPTY_VIEW);
                }
                break;
            // Sub-task executions use the same test-run lookup as ordinary executions; only the
            // log line and message key differ.
            case SUBTASKTESTEXECUTION:
                if (!testExecutionHasCucumberTests(issue)) {
                    LOG.info("No Cucumber Tests where found in Sub-Task Test Execution issue '" + issue.getKey() + "'");
                    addErrorMessage(i18n.getText("export-cucumber-tests.error.no-cucumber-for-subtask-test-execution", issue.getKey()));
                    return Optional.of(EMPTY_VIEW);
                }
                break;
        }
        return Optional.empty();
    }

    private Optional<String> validateRequirementIssue(Issue issue) {
        if (requirementService.isRequirementIssue(issue) && !requirementHasCucumberTests(issue)) {
            // Unlike the other checks, a requirement without Cucumber tests ends in ERROR rather
            // than EMPTY_VIEW. The message also gets the numeric issue id instead of the key.
            addErrorMessage(i18n.getText("export-cucumber-tests.error.no-cucumber-for-requirement", issue.getId()));
            return Optional.of(ERROR);
        }
        return Optional.empty();
    }


    // This is the predicate behind every multi-issue check, so one Cucumber test among many is
    // enough for the export to go ahead.
    private boolean isCucumberTest(Issue issue) {
        // The result of getTestKind may be null; a null test type counts as non-Cucumber.
        return TestType.CUCUMBER.equals(this.valueProvider.getTestKind(issue));
    }

    // Follows the outward TESTSET_TEST links from the set. anyMatch stops at the first Cucumber
    // test, and a set with no such links gives false.
    private boolean testSetHasCucumberTests(Issue testSetIssue) {
        return this.issueLinkManager.getOutwardIssueLinks(testSetIssue, RavenIssueLinkType.TESTSET_TEST)
                .stream()
                .anyMatch(this::isCucumberTest);
    }

    // Each test run of the execution is turned into its test issue id and loaded through
    // IssueManager, so the cost is one issue lookup per run until the first Cucumber test is
    // found. An execution with no runs gives false.
    private boolean testExecutionHasCucumberTests(Issue testExecutionIssue) {
        return this.testRunManager.getAllTestRunsForExecution(testExecutionIssue)
                .stream()
                .map(TestRun::getTestIssueId)
                .map(this.issueManager::getIssueObject)
                .anyMatch(this::isCucumberTest);
    }

    // The requirement's tests come from RequirementService; a requirement with no tests gives
    // false.
    private boolean requirementHasCucumberTests(Issue requirementIssue) {
        return this.requirementService.getRequirementTests(requirementIssue)
                .stream()
                .anyMatch(this::isCucumberTest);
    }
}
