/*
 * Mutable bean holding the values a beamer widget is configured with for one user and page:
 * product and user ids, license and company details, test-case counts, versions, language, browser
 * and notification flags. BeamerXrayServiceImpl fills most fields through the setters.
 * BeamerCacheServiceImpl later overwrites the language and both notification-enabled flags on DTOs
 * taken from the cache.
 */
package com.soldara.raven.beamer;

public class BeamerXrayDto {

    /**
     * Beamer product id read from the raven resource bundle, using the prod or staging key
     * depending on the profile.
     */
    private String productId;
    /**
     * Jira user key of the requester, or an empty string when the configuration is built with no
     * logged-in user.
     */
    private String userId;
    /**
     * Name of the license type, or empty when no app license details are found. It starts as an
     * empty string through initialise.
     */
    private String atlassianLicense;
    /**
     * Holds the Jira base URL when set by BeamerXrayServiceImpl, and starts as an empty string.
     */
    private String companyDomain;
    /**
     * This field and the next five license fields hold empty strings when no evaluation license
     * exists.
     */
    private String companyName;
    private String entitlementIdSen;
    private String xrayLicense;
    /**
     * BeamerXrayServiceImpl sets all four test-case counts to 0 rather than computing them.
     */
    private Integer numberOfManualXRAYTCs;
    private Integer numberOfGenericXRAYTCs;
    private Integer numberOfCucumberXRAYTCs;
    private Integer numberOfTotalXRAYTCs;
    private String jiraPlatform;
    /**
     * Name of a BeamerXrayPageEnum constant, for example Test_Plan.
     */
    private String xrayPageId;
    /**
     * True only when both the global configuration flag and the user's notification setting are
     * true.
     */
    private Boolean notificationEnabled;
    /**
     * Copied directly from the user's notification setting with no global configuration check, as
     * is informationNotificationEnabled.
     */
    private Boolean updateNotificationEnabled;
    private Boolean informationNotificationEnabled;
    /**
     * BeamerXrayServiceImpl does not set this field, so it stays null on the DTOs that service
     * builds.
     */
    private String jiraVersion;
    private String xrayVersion;
    private String licenseStartDate;
    private String licenseEndDate;
    /**
     * One of fr, en, de or es. Unsupported locales map to en.
     */
    private String jiraLang;
    private Boolean notificationButtonEnabled;
    private String browserNameAndVersion;

    public BeamerXrayDto() {
        initialise();
    }

    /**
     * Gives atlassianLicense and companyDomain empty-string defaults. Every other field, including
     * the Integer and Boolean wrappers, stays null until its setter runs.
     */
    private void initialise() {
        atlassianLicense = "";
        companyDomain = "";
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAtlassianLicense() {
        return atlassianLicense;
    }

    public void setAtlassianLicense(String atlassianLicense) {
        this.atlassianLicense = atlassianLicense;
    }

    public String getCompanyDomain() {
        return companyDomain;
    }

    public void setCompanyDomain(String companyDomain) {
        this.companyDomain = companyDomain;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getEntitlementIdSen() {
        return entitlementIdSen;
    }

    public void setEntitlementIdSen(String entitlementIdSen) {
        this.entitlementIdSen = entitlementIdSen;
    }

    public String getXrayLicense() {
        return xrayLicense;
    }

    public void setXrayLicense(String xrayLicense) {
        this.xrayLicense = xrayLicense;
    }

    public Integer getNumberOfManualXRAYTCs() {
        return numberOfManualXRAYTCs;
    }

    public void setNumberOfManualXRAYTCs(Integer numberOfManualXRAYTCs) {
        this.numberOfManualXRAYTCs = numberOfManualXRAYTCs;
    }

    public Integer getNumberOfGenericXRAYTCs() {
        return numberOfGenericXRAYTCs;
    }

    public void setNumberOfGenericXRAYTCs(Integer numberOfGenericXRAYTCs) {
        this.numberOfGenericXRAYTCs = numberOfGenericXRAYTCs;
    }

    public Integer getNumberOfCucumberXRAYTCs() {
        return numberOfCucumberXRAYTCs;
    }

    public void setNumberOfCucumberXRAYTCs(Integer numberOfCucumberXRAYTCs) {
        this.numberOfCucumberXRAYTCs = numberOfCucumberXRAYTCs;
    }

    public Integer getNumberOfTotalXRAYTCs() {
        return numberOfTotalXRAYTCs;
    }

    public void setNumberOfTotalXRAYTCs(Integer numberOfTotalXRAYTCs) {
        this.numberOfTotalXRAYTCs = numberOfTotalXRAYTCs;
    }

    public String getJiraPlatform() {
        return jiraPlatform;
    }

    public void setJiraPlatform(String jiraPlatform) {
        this.jiraPlatform = jiraPlatform;
    }

    public String getXrayPageId() {
        return xrayPageId;
    }

    public void setXrayPageId(String xrayPageId) {
        this.xrayPageId = xrayPageId;
    }

    public Boolean getNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(Boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    public Boolean getUpdateNotificationEnabled() {
        return updateNotificationEnabled;
    }

    public void setUpdateNotificationEnabled(Boolean updateNotificationEnabled) {
        this.updateNotificationEnabled = updateNotificationEnabled;
    }

    public Boolean getInformationNotificationEnabled() {
        return informationNotificationEnabled;
    }

    public void setInformationNotificationEnabled(Boolean informationNotificationEnabled) {
        this.informationNotificationEnabled = informationNotificationEnabled;
    }

    public void setJiraLang(String jiraLang) {
        this.jiraLang = jiraLang;
    }

    public String getJiraLang(){
        return this.jiraLang;
    }

    public String getJiraVersion() {
        return jiraVersion;
    }

    public void setJiraVersion(String jiraVersion) {
        this.jiraVersion = jiraVersion;
    }

    public String getXrayVersion() {
        return xrayVersion;
    }

    public void setXrayVersion(String xrayVersion) {
        this.xrayVersion = xrayVersion;
    }

    public String getLicenseStartDate() {
        return licenseStartDate;
    }

    public void setLicenseStartDate(String licenseStartDate) {
        this.licenseStartDate = licenseStartDate;
    }

    public String getLicenseEndDate() {
        return licenseEndDate;
    }

    public void setLicenseEndDate(String licenseEndDate) {
        this.licenseEndDate = licenseEndDate;
    }

    public Boolean getNotificationButtonEnabled(){
        return this.notificationButtonEnabled;
    }

    public void setNotificationButtonEnabled(Boolean notificationButtonEnabled){
        this.notificationButtonEnabled = notificationButtonEnabled;
    }

    public String getBrowserNameAndVersion() {
        return browserNameAndVersion;
    }

    public void setBrowserNameAndVersion(String browserNameAndVersion) {
        this.browserNameAndVersion = browserNameAndVersion;
    }
}
