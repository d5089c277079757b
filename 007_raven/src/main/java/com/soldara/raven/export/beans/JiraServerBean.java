/*
 * Holds a Jira server's identity and license details as plain read/write properties, with no
 * validation, defaults or derived values, so any field never set reads as null. All fields are
 * Strings except licenseFrom and licenseTo, which are java.util.Date objects stored and returned
 * as the same reference, so a caller that mutates a Date it passed in or got back also changes
 * this bean.
 */
package com.soldara.raven.export.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.Date;

@DoNotObfuscate
public class JiraServerBean {
    private String serverId;
    private String baseUrl;
    private Date licenseFrom;
    private Date licenseTo;
    private String xporterLicenseType;
    private String jiraLicenseType;
    private String sen;
    private String organization;
    private String productID;
    /**
     * Kept as text rather than a number, so nothing here parses or range-checks it; a non-numeric
     * value is stored as given.
     */
    private String userLimit;
    private String addonSen;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(final String serverId) {
        this.serverId = serverId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Date getLicenseFrom() {
        return licenseFrom;
    }

    public void setLicenseFrom(final Date licenseFrom) {
        this.licenseFrom = licenseFrom;
    }

    public Date getLicenseTo() {
        return licenseTo;
    }

    public void setLicenseTo(final Date licenseTo) {
        this.licenseTo = licenseTo;
    }

    public String getXporterLicenseType() {
        return xporterLicenseType;
    }

    public void setXporterLicenseType(final String xporterLicenseType) {
        this.xporterLicenseType = xporterLicenseType;
    }

    public String getJiraLicenseType() {
        return jiraLicenseType;
    }

    public void setJiraLicenseType(final String jiraLicenseType) {
        this.jiraLicenseType = jiraLicenseType;
    }

    public String getSen() {
        return sen;
    }

    public void setSen(final String sen) {
        this.sen = sen;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(final String organization) {
        this.organization = organization;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(final String productID) {
        this.productID = productID;
    }

    public String getUserLimit() {
        return userLimit;
    }

    /**
     * The parameter is named serverLimit but it is written to userLimit, the same field
     * getUserLimit returns.
     */
    public void setUserLimit(final String serverLimit) {
        this.userLimit = serverLimit;
    }

    public String getAddonSen() {
        return addonSen;
    }

    public void setAddonSen(final String addonSen) {
        this.addonSen = addonSen;
    }
}
