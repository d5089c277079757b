/*
 * Builds a fresh beamer configuration DTO from license data, the user's notification settings,
 * global configuration, the Jira base URL and locale, the client browser, and bundled version
 * information. The product id and the notification property key switch between prod and staging
 * according to the active profile. Apart from the injected services and the raven bundle loaded at
 * construction, it keeps no state between calls, so each call reflects current values.
 */
package com.soldara.raven.beamer;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.soldara.atlassian.license.validator.LicenseDetails;
import com.soldara.atlassian.license.validator.utils.LicenseUtils;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beamer.notification.NotificationSettingBean;
import com.soldara.raven.beamer.notification.NotificationSettingService;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.dao.JiraIssueDAO;
import com.soldara.raven.license.EvaluationLicense;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.util.BrowserUtils;
import com.soldara.raven.util.ProfileUtil;
import com.soldara.wrapper.LicenseManagerProxy;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

@RavenComponent
public class BeamerXrayServiceImpl implements BeamerXrayService{
    /**
     * Loaded once in the constructor from the raven bundle. getBundle throws if the bundle cannot
     * be found, which makes construction fail.
     */
    private final ResourceBundle resourceBundle;
    private final LicenseService licenseService;
    private final JiraIssueDAO jiraIssueDAO;
    private final LicenseManagerProxy jiraLicenseManager;
    private final JiraBaseUrls jiraBaseUrls;
    private final NotificationSettingService notificationSettingService;

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final RavenConfiguration ravenConfiguration;

    private static final String BEAMER_PROPERTIES = "raven";
    private static final String BEAMER_BUNDLE = "app";
    private static final String XRAY_VERSION = "xray.version";

    private static final String DEFAULT_LANGUAGE = "en";
    /**
     * Supported language codes. They match the list in BeamerCacheServiceImpl, so both classes
     * produce the same jiraLang.
     */
    private static final String[] languages = {"fr", DEFAULT_LANGUAGE, "de", "es"};

    public BeamerXrayServiceImpl(LicenseService licenseService, final JiraIssueDAO jiraIssueDAO,
                                 LicenseManagerProxy jiraLicenseManager, JiraBaseUrls jiraBaseUrls,
                                 NotificationSettingService notificationSettingService, JiraAuthenticationContext jiraAuthenticationContext, RavenConfiguration ravenConfiguration) {
        this.licenseService = licenseService;
        this.jiraIssueDAO = jiraIssueDAO;
        this.jiraLicenseManager = jiraLicenseManager;
        this.jiraBaseUrls = jiraBaseUrls;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.resourceBundle = ResourceBundle.getBundle(BEAMER_PROPERTIES);
        this.notificationSettingService = notificationSettingService;
        this.ravenConfiguration = ravenConfiguration;
    }

    /**
     * Looks up the prod product-id key under the prd profile and the staging key otherwise. If the
     * key is missing, getString throws.
     */
    private String getBeamerProductId() {
        return resourceBundle.getString(ProfileUtil.isPrdProfile() ? "raven.beamer.prod-product-id" : "raven.beamer.staging-product-id");
    }

    @Override
    public String getBeamerNotificationUrl(){
        // Returns the property key name itself rather than a value read from resourceBundle,
        // choosing prod or staging by profile.
        return (ProfileUtil.isPrdProfile() ? "raven.beamer.notification-setting-page-footer-description-prod" : "raven.beamer.notification-setting-page-footer-description-staging");
    }

    @Override
    public BeamerXrayDto getBeamerConfiguration(String userId, String beamerXrayPageEnum) {
        // May be null. In that case the branch below stores empty strings in all six license
        // fields instead of nulls.
        EvaluationLicense evaluationLicense = licenseService.getEvaluationLicense();
        NotificationSettingBean notificationSettingBean = notificationSettingService.getNotificationSetting();

        BeamerXrayDto beamerXrayDto = new BeamerXrayDto();
        beamerXrayDto.setProductId(getBeamerProductId());
        beamerXrayDto.setUserId(userId);

        if(evaluationLicense != null){
            beamerXrayDto.setCompanyName(evaluationLicense.getCompanyName());
            beamerXrayDto.setEntitlementIdSen(evaluationLicense.getEntitlementId());
            beamerXrayDto.setXrayLicense(evaluationLicense.getXrayLicense());
            beamerXrayDto.setJiraPlatform(evaluationLicense.getJiraPlatform());
            beamerXrayDto.setLicenseStartDate(evaluationLicense.getStartDate());
            beamerXrayDto.setLicenseEndDate(evaluationLicense.getEndDate());
        }
        else{
            beamerXrayDto.setCompanyName("");
            beamerXrayDto.setEntitlementIdSen("");
            beamerXrayDto.setXrayLicense("");
            beamerXrayDto.setJiraPlatform("");
            beamerXrayDto.setLicenseStartDate("");
            beamerXrayDto.setLicenseEndDate("");
        }
        beamerXrayDto.setXrayPageId(beamerXrayPageEnum);
        // The test-case counts are fixed at 0 here and are not queried.
        beamerXrayDto.setNumberOfManualXRAYTCs(0);
        beamerXrayDto.setNumberOfCucumberXRAYTCs(0);
        beamerXrayDto.setNumberOfGenericXRAYTCs(0);
        beamerXrayDto.setNumberOfTotalXRAYTCs(0);
        // Both switches must be on: a configuration value of true with a user setting of false
        // gives false. The button flag below follows the same rule.
        beamerXrayDto.setNotificationEnabled(ravenConfiguration.isBeamerNotificationEnabled() && notificationSettingBean.getIsNotificationEnabled());
        // The update and information flags come from the user setting alone, without the global
        // configuration check.
        beamerXrayDto.setUpdateNotificationEnabled(notificationSettingBean.getIsUpdateNotificationEnabled());
        beamerXrayDto.setInformationNotificationEnabled(notificationSettingBean.getIsInformationNotificationEnabled());
        // The Jira base URL fills the companyDomain field.
        beamerXrayDto.setCompanyDomain(jiraBaseUrls.baseUrl());
        beamerXrayDto.setAtlassianLicense((getAtlassianLicense()));
        beamerXrayDto.setJiraLang(getUserLanguage());
        beamerXrayDto.setXrayVersion((getXrayVersion()));
        beamerXrayDto.setNotificationButtonEnabled(ravenConfiguration.isBeamerNotificationButtonEnabled() && notificationSettingBean.getIsNotificationButtonEnabled());
        beamerXrayDto.setBrowserNameAndVersion(BrowserUtils.getClientBrowser());
        return beamerXrayDto;
    }

    /**
     * Returns the name of the license type derived from the app's Jira license details, or an
     * empty string when no app license details are present.
     */
    private String getAtlassianLicense() {
        final Optional<LicenseDetails> licenseDetails = LicenseUtils.getAppLicenseDetails(jiraLicenseManager);

        if(licenseDetails.isPresent()) {
            return com.soldara.raven.util.LicenseUtils.getLicenseType(licenseDetails.get().getJiraLicenseDetails()).name();
        }
        else {
            return "";
        }
    }

    /**
     * Same fallback as in BeamerCacheServiceImpl: a language outside fr, en, de and es becomes en,
     * so es stays es and ja becomes en.
     */
    private String getUserLanguage() {
        String userLanguage = jiraAuthenticationContext.getLocale().getLanguage();
        if(Arrays.asList(languages).contains(userLanguage))
            return userLanguage;
        else
            return DEFAULT_LANGUAGE;
    }

    /**
     * Loads the app bundle on every call and returns its xray.version entry.
     */
    private String getXrayVersion(){
        ResourceBundle rb = ResourceBundle.getBundle(BEAMER_BUNDLE);
        return Objects.isNull(rb) ? "Xray version not found in Resource": rb.getString(XRAY_VERSION);
    }
}
