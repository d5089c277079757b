/*
 * Collects the instance's Jira core license details and this app's own license type into a
 * JiraServerBean and posts it as JSON to a remote store endpoint. run is the entry point: it does
 * nothing when the DISABLE_DATA_FUNCTIONS_FEATURE dark feature is enabled for all users, and
 * otherwise calls sendLicenseDetails. Dates are parsed with the default locale's date-picker
 * format, and the app license type comes from LicenseService through getLicenseType. Every
 * exception inside sendLicenseDetails is caught and ignored, so a failure at any step just means
 * nothing is sent.
 */
package com.soldara.raven.license.impl;

import com.google.gson.Gson;
import io.atlassian.fugue.Option;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.atlassian.jira.web.util.OutlookDate;
import com.atlassian.jira.web.util.OutlookDateManager;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.export.beans.JiraServerBean;
import com.soldara.raven.license.LicenseInfo;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.XrayJiraLicenseDetails;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

@RavenComponent
public class XrayJiraLicenseDetailsImpl implements XrayJiraLicenseDetails {

    private final JiraLicenseManager jiraLicenseManager;
    private final OutlookDateManager outlookDateManager;
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * Base of the POST target; /template/jiraServer is appended to it when sending.
     */
    private final String xporterStoreUrl = "https://apps.vendor.example/JiraXporterStore";

    private final DarkFeatureManager darkFeatureManager;

    /**
     * Dark feature key checked by run. When it is enabled for all users, no license details are
     * sent.
     */
    public static final String DISABLE_DATA_FUNCTIONS_FEATURE = "com.soldara.xray.disable-data-functions";

    private ApplicationProperties applicationProperties;
    private final LicenseService licenseService;

    public XrayJiraLicenseDetailsImpl(JiraLicenseManager jiraLicenseManager, ApplicationProperties applicationProperties, LicenseService licenseService, DarkFeatureManager darkFeatureManager, OutlookDateManager outlookDateManager, PluginLicenseManager pluginLicenseManager) {
        this.jiraLicenseManager = jiraLicenseManager;
        this.applicationProperties = applicationProperties;
        this.licenseService = licenseService;
        this.outlookDateManager = outlookDateManager;
        this.darkFeatureManager = darkFeatureManager;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public void sendLicenseDetails() {
        try {
            JiraServerBean def = new JiraServerBean();
            Date expiration = null;
            Date from = null;
            Date to = null;

            def.setServerId(jiraLicenseManager.getServerId());
            def.setBaseUrl(this.applicationProperties.getString(APKeys.JIRA_BASEURL));
            def.setProductID("com.soldara.plugins.xray");

            // The license renders its dates with the default locale's date-picker pattern, and the
            // SimpleDateFormat below parses them back with that same pattern, so the two sides
            // agree. A parse error aborts the whole send.
            OutlookDate outlookDate = this.
                    outlookDateManager.getOutlookDate(ComponentAccessor.getApplicationProperties().getDefaultLocale());
            DateFormat df = new SimpleDateFormat(outlookDate.getDatePickerFormat(), ComponentAccessor.getApplicationProperties().getDefaultLocale());

            Option<LicenseDetails> licenseToUse = jiraLicenseManager.getLicense(ApplicationKeys.CORE);
            LicenseDetails jiraLicenseDetails;
            if (licenseToUse.isDefined()) {
                jiraLicenseDetails = licenseToUse.get();
            } else {
                // Without a core Jira license, nothing is sent.
                return;
            }

            from = df.parse(jiraLicenseDetails.getPurchaseDate(outlookDate));
            to = df.parse(jiraLicenseDetails.getMaintenanceEndString(outlookDate));

            def.setLicenseFrom(from);
            def.setLicenseTo(to);
            def.setXporterLicenseType(this.getLicenseType());

            // Each step of the plugin license Option chain is checked before the entitlement
            // number is read. A gap at any step reports N/A.
            if (pluginLicenseManager != null && pluginLicenseManager.getLicense().isDefined() && pluginLicenseManager.getLicense().get() != null && pluginLicenseManager.getLicense().get().getSupportEntitlementNumber() != null) {
                def.setAddonSen(pluginLicenseManager.getLicense().get().getSupportEntitlementNumber().get());
            } else {
                def.setAddonSen("N/A");
            }

            String userLimit = "UNKNOWN";
            if (jiraLicenseDetails != null) {
                LicensedApplications li = jiraLicenseDetails.getLicensedApplications();
                // The core application's user limit is read only when at least one licensed
                // application key exists. Otherwise the limit stays UNKNOWN.
                if (!li.getKeys().isEmpty()) {
                    userLimit = Integer.toString(li.getUserLimit(ApplicationKeys.CORE));
                }
            }

            def.setUserLimit(userLimit);

            String licenseSubscription = "N/A";
            if (jiraLicenseDetails.getDescription() != null) {
                // The description is capped at 39 characters. A 60-character text keeps its first
                // 39, and a 20-character one is kept whole.
                licenseSubscription = jiraLicenseDetails.getDescription().substring(0, Math.min(jiraLicenseDetails.getDescription().length(), 39));
            }

            def.setJiraLicenseType(licenseSubscription);
            String sen = jiraLicenseDetails.getSupportEntitlementNumber();
            if (sen == null)
                sen = "N/A";

            def.setSen(sen);

            if (jiraLicenseDetails.getOrganisation() != null) {
                // The organisation name is capped at 29 characters. When it is null, the bean's
                // organization is left unset.
                String orgName = jiraLicenseDetails.getOrganisation().substring(0, Math.min(29,jiraLicenseDetails.getOrganisation().length()));
                def.setOrganization(orgName);
            }

            Gson gs = new Gson();
            String json = gs.toJson(def);

            try {
                // The response is neither read nor checked. Errors from building or sending the
                // request are caught here and ignored.
                CloseableHttpClient httpclient = HttpClientBuilder.create().build();
                HttpPost httpPost = new HttpPost(xporterStoreUrl + "/template" + "/" + "jiraServer");
                StringEntity postingString = new StringEntity(json.toString());
                // The content type is set on the entity, so the POST carries it as
                // application/json.
                postingString.setContentType("application/json");
                httpPost.setEntity(postingString);
                httpclient.execute(httpPost);
                httpclient.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        if (!this.darkFeatureManager.isFeatureEnabledForAllUsers(DISABLE_DATA_FUNCTIONS_FEATURE)) {
            sendLicenseDetails();
        }
    }

    /**
     * Returns the app license type cut to 39 characters. It returns N/A when anything throws, such
     * as a null LicenseInfo or a null type.
     */
    private String getLicenseType() {
        try {
            LicenseInfo licenseInfo = licenseService.getLicenseInfo();
            if (Objects.nonNull(licenseInfo) && licenseInfo.isValid()) {
                return this.licenseService.getLicenseInfo().getType().substring(0, Math.min(this.licenseService.getLicenseInfo().getType().length(), 39));
            } else {
                return this.licenseService.getLicenseInfo().getType().substring(0, Math.min(this.licenseService.getLicenseInfo().getType().length(), 39));
            }
        } catch (Exception ex) {
            return "N/A";
        }
    }
}
