/*
 * Jira web action that validates an issue for test-definition export and then redirects to the
 * test export servlet, passing the issue id and a lowercase export type. The raw type request
 * parameter is parsed into ExportType by parseType, which falls back to XML, and both
 * validateIssueParam and doDefault parse it. CSV accepts Test, Test Execution and Sub-Task Test
 * Execution issues. TEXT and XML accept only Test issues and also need a known test kind. A TEXT
 * request for a generic-like test with an empty path ends in the info view with messageTitle set.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.LicenseStatus;
import com.soldara.raven.model.TestType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class ExportTestDefinitionAction extends AbstractIssueSelectAction {

    private static final Logger LOG = LoggerFactory.getLogger(ExportTestDefinitionAction.class);

    private static final String LICENSE_ERROR_VIEW = "license_error";
    // View name for the empty generic test notice, shown as information rather than as an error.
    private static final String INFO = "info";
    // Parameters are added as a query string; id 10200 with type "Csv" gives
    // "/plugins/servlet/raven/test/export?id=10200&type=csv".
    private static final String TEST_EXPORT_SERVLET = "/plugins/servlet/raven/test/export";

    // Constant names are matched against the type parameter case-insensitively and are sent to the
    // servlet in lowercase. Renaming a constant therefore changes both the accepted input and the
    // value the servlet receives.
    public enum ExportType {
        TEXT,
        XML,
        CSV
    }

    private final LicenseService licenseService;
    private final RavenIssueTypeService issueTypeService;
    private final RavenCustomFieldValueProvider valueProvider;
    private final XsrfTokenGenerator xsrfGenerator;
    private final I18nHelper i18n;

    // Raw request value; it may be null or any text, and only parseType interprets it.
    private String type;
    private String messageTitle;

    public ExportTestDefinitionAction(LicenseService licenseService,
                                      RavenIssueTypeService issueTypeService,
                                      RavenCustomFieldValueProvider valueProvider,
                                      XsrfTokenGenerator xsrfGenerator,
                                      I18nHelper i18n) {
        this.licenseService = licenseService;
        this.issueTypeService = issueTypeService;
        this.valueProvider = valueProvider;
        this.xsrfGenerator = xsrfGenerator;
        this.i18n = i18n;
    }

    @RequiresXsrfCheck
    @Override
    protected String doExecute() {
        String hmac = xsrfGenerator.generateToken();
        // The redirect always asks for xml, whatever type parameter came with this request.
        return getRedirect("/secure/XrayExportTestDefinition!default.jspa?id=" + getId() + "&type=xml&atl_token=" + hmac);
    }

    @RequiresXsrfCheck
    public String doDefault() {
        LOG.info("Exporting Test definition to XML...");

        // A null result from validateIssueParam means the request is valid; any other value is the
        // view to show.
        String errorView = validateIssueParam();
        if (errorView != null) {
            return errorView;
        }

        String normalizedType = parseType().name().toLowerCase();
        LOG.info("Redirecting to Export Test definition servlet...");
        return returnComplete(TEST_EXPORT_SERVLET + "?id=" + getId() + "&type=" + normalizedType);
    }

    // Unlike the Cucumber export action, the missing-issue check runs before the license check
    // here. Every failure adds its message before returning a view name.
    private String validateIssueParam() {
        if (getIssueObject() == null) {
            addErrorMessage(this.i18n.getText("export-tests.error.id-required"));
            return ERROR;
        }

        LicenseStatus licenseStatus = this.licenseService.getLicenseStatus();
        if (!licenseStatus.isValid()) {
            addErrorMessage(licenseStatus.getMessage());
            return LICENSE_ERROR_VIEW;
        }

        ExportType requestType = parseType();
        RavenIssueType issueType = issueTypeService.getIssueTypeDef(getIssueObject().getIssueType());
        if (requestType.equals(ExportType.CSV)) {
            if ((RavenIssueType.TEST != issueType)
                    && (RavenIssueType.TESTEXECUTION != issueType)
                    && (RavenIssueType.SUBTASKTESTEXECUTION != issueType)) {
                addErrorMessage(this.i18n.getText("export-tests-definition.error.testnotfound", getIssueObject().getKey()));
                return ERROR;
            }
        } else {
            if (RavenIssueType.TEST != issueType) {
                addErrorMessage(this.i18n.getText("export-tests-definition.error.testnotfound", getIssueObject().getKey()));
                return ERROR;
            }

            // Only TEXT and XML requests reach this point, and a null test kind rejects both.
            TestType testType = valueProvider.getTestKind(getIssueObject());
            if (testType == null) {
                addErrorMessage(this.i18n.getText("export-tests.error.test-type-undetermined"));
                return ERROR;
            } else if (EnumSet.of(TestType.GENERIC, TestType.OTHER, TestType.NONE).contains(testType)
                    && requestType == ExportType.TEXT) {
                String genericContent = valueProvider.getTestPath(getIssueObject());
                if (genericContent == null || genericContent.trim().isEmpty()) {
                    setMessageTitle("Export test definition");
                    addErrorMessage(this.i18n.getText("export-tests.error.generic-test-empty"));
                    return INFO;
                }
            }
        }
        return null;
    }

    // "csv" gives CSV and "Text" gives TEXT. null, or an unknown value such as "pdf" (via the
    // IllegalArgumentException from valueOf), gives XML.
    private ExportType parseType() {
        if (type == null) {
            return ExportType.XML;
        }
        try {
            return ExportType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            return ExportType.XML;
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String xtype) {
        this.type = xtype;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }
}
