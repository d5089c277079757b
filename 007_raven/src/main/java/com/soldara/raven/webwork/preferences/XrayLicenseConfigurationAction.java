/*
 * Serves the Jira admin page for the product license: it shows the installed license's details and
 * lets an admin install a new key or clear the current one. doSave picks install or clear by which
 * submit button's parameter is in the request. It records the outcome in success and
 * validationError, then falls through to doDefault. That call reloads the license into the display
 * fields the getters expose to the view. When install or clear throws, doSave returns ERROR
 * straight away, so the display fields are never filled for that response.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.atlassian.license.validator.LicenseValidationStatus;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.license.EvaluationLicense;
import com.soldara.raven.license.LicenseInstallService;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.LicenseStatus;
import com.soldara.raven.service.enterprise.EnterpriseService;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods(value = { RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE })
public class XrayLicenseConfigurationAction extends JiraWebActionSupport {

    private static final Logger LOG = LoggerFactory.getLogger(XrayLicenseConfigurationAction.class);

    private static final String SUBMIT_ADD_LICENSE = "addLicenseSubmit";

    private static final String SUBMIT_CLEAR_LICENSE = "clearLicense";

    private final LicenseService licenseService;

    private final LicenseInstallService licenseInstallService;

    private final I18nResolver i18n;

    private final EnterpriseService enterpriseService;

    private final BeamerCacheService beamerCacheService;

    // Three states: null means no install or clear was attempted in this request, while true or
    // false report the outcome, so the view can tell a plain visit from a failed save.
    private Boolean success = null;
    private LicenseValidationStatus status;
    private String statusMessage;
    private Boolean isXrayEnterprise;
    private String serverId;
    private String sen;
    private String licenseValidFrom;
    private String licenseValidTo;
    private String maxUsers;
    private String licenseType;
    private String hostingType;

    // from form
    private String licenseKey;

    // Set only by an install attempt, either to the message of an invalid install status or to the
    // generic failure text when the install returns no status.
    private String validationError;

    public XrayLicenseConfigurationAction(LicenseService licenseService, LicenseInstallService licenseInstallService, I18nResolver i18n,
            EnterpriseService enterpriseService, BeamerCacheService beamerCacheService) {
        this.licenseService = licenseService;
        this.licenseInstallService = licenseInstallService;
        this.i18n = i18n;
        this.enterpriseService = enterpriseService;
        this.beamerCacheService = beamerCacheService;
    }

    @Override
    @RuntimeMethodFlag
    public String doDefault() {
        initLicenseContext();
        return SUCCESS;
    }

    private void initLicenseContext() {
        // With no license installed, every display field, isXrayEnterprise included, stays null.
        EvaluationLicense license = licenseService.getLicense();
        if (license != null) {
            LicenseStatus licenseStatus = licenseService.getLicenseStatus();

            status = licenseStatus.getValidationStatus();
            statusMessage = licenseStatus.getMessage();
            // The enterprise flag is true only for an OK validation status; short-circuit
            // evaluation means the enterprise service is not consulted for any other status.
            isXrayEnterprise = status.equals(LicenseValidationStatus.OK) && enterpriseService.isXrayEnterprise();
            serverId = license.getServerId();
            sen = license.getSen();
            licenseValidFrom = license.getValidFrom();
            licenseValidTo = license.getValidTo();
            // Unlimited licenses show the fixed English word rather than a count; otherwise the
            // license's own max-users string is used.
            maxUsers = license.isUnlimitedUsers() ? "Unlimited" : license.getMaxUsers();
            // WordUtils.capitalize upper-cases the first letter of each whitespace-separated word
            // and leaves the rest alone, so "commercial" becomes "Commercial".
            licenseType = WordUtils.capitalize(license.getLicenseType());
            hostingType = license.getHostingType();
        }

    }

    @RequiresXsrfCheck
    public String doSave() {
        HttpServletRequest httpRequest = this.getHttpRequest();

        // The add button is checked first, so if both parameters arrive only the install runs;
        // with neither present the method just reloads the page data.
        if (httpRequest.getParameter(SUBMIT_ADD_LICENSE) != null) {
            try {
                // A missing license key field means no install is attempted and success stays
                // null.
                if (licenseKey != null) {

                    // install the submitted license key
                    LicenseStatus installStatus = licenseInstallService.installLicense(licenseKey);
                    // A null status from the installer is treated as a failure and reported with
                    // the generic update-failed text.
                    if (installStatus != null) {
                        // Set validation error
                        if (!installStatus.isValid()) {
                            validationError = installStatus.getMessage();
                        }
                    } else {
                        validationError = i18n.getText("raven-license-manager.update.failed");
                    }
                    // Set success field
                    success = installStatus != null && installStatus.isValid();
                }

            } catch (Exception e) {
                // Any exception during install is logged and turned into an action error;
                // returning here skips the reload in doDefault.
                LOG.error("Error updating license.", e);
                addErrorMessage(i18n.getText("raven-license-manager.update.failed"));
                return ERROR;
            }

        } else if (httpRequest.getParameter(SUBMIT_CLEAR_LICENSE) != null) {
            try {
                licenseInstallService.clearLicense();
                success = true;
            } catch (Exception e) {
                LOG.error("Error removing license", e);
                // The exception message is appended directly after the localized text with no
                // separator.
                addErrorMessage(i18n.getText("raven-license-manager.update.failed") + e.getMessage());
                return ERROR;
            }
        }
        // Reloading after the change lets the page show the newly installed or cleared license
        // state in the same response.
        return doDefault();
    }

    @Override
    @RuntimeMethodFlag
    protected String doExecute() throws Exception {
        // A plain execute is handled exactly like the default view.
        return doDefault();
    }

    public Boolean getSuccess() {
        return success;
    }

    public LicenseValidationStatus getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getServerId() {
        return serverId;
    }

    public String getSen() {
        return sen;
    }

    public String getLicenseValidFrom() {
        return licenseValidFrom;
    }

    public String getLicenseValidTo() {
        return licenseValidTo;
    }

    public String getMaxUsers() {
        return maxUsers;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getHostingType() {
        return hostingType;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getValidationError() {
        return validationError;
    }

    // May be null when no license is installed, since initLicenseContext sets it only inside its
    // license branch.
    public Boolean getXrayEnterprise() {
        return isXrayEnterprise;
    }

    public BeamerXrayDto getBeamerConfiguration() {
        // Supplies the view with the cached Beamer settings keyed to the license management page.
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_License_Management);
    }
}
