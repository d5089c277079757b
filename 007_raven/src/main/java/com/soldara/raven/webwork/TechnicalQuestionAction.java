/*
 * Builds a support-request URL and redirects the browser to it. The URL draws on a message bundle,
 * the license data, Jira's build info and the installed plugin's version. doExecute stores the
 * collected values in fields through private setters, then reads them back to append name=value
 * pairs whose names come from the contact_support bundle. Each pair is appended only when its
 * value is non-empty. The fixed default URL is used only when the contact_support bundle reference
 * is null.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.soldara.atlassian.license.api.config.HostingType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.impl.InternalLicenseManager;

import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;

@SupportedMethods({
        RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE
})
public class TechnicalQuestionAction extends JiraWebActionSupport {

    private InternalLicenseManager licenseManager;
    private final ResourceBundle resourceBundle;
    private final ResourceBundle resourceAppBundle;
    private String host;
    private String sen;
    private String url;
    private String jiraVersion;
    private String appVersion;
    private final LicenseService licenseService;
    private final PluginAccessor pluginAccessor;

    // Bundle base name that supplies the parameter names, the product code value and the hosting
    // type labels.
    private static final String ANALYTICS_BUNDLE = "contact_support";
    private static final String DEFAULT_URL = "https://support.example/servicedesk/customer/portal/2";


    public TechnicalQuestionAction(@Qualifier("xrayInternalLicenseManager") InternalLicenseManager licenseManager,
                                   LicenseService licenseService,
                                   PluginAccessor pluginAccessor) {
        this.licenseManager = licenseManager;
        this.licenseService = licenseService;
        this.pluginAccessor = pluginAccessor;
        // Both bundles are loaded once per action instance, in the constructor, using the JVM
        // default locale.
        this.resourceBundle = ResourceBundle.getBundle(ANALYTICS_BUNDLE);
        this.resourceAppBundle = ResourceBundle.getBundle("app");
    }

    @Override
    protected String doExecute() {
        if(resourceBundle == null) {
            return getRedirect(DEFAULT_URL, true);
        }

        // ResourceBundle.getString throws MissingResourceException for an absent key, so all six
        // keys must be present in the bundle.
        String productCodeParameter = resourceBundle.getString("raven.contact-support-dialog.product-code-parameter");
        String productCodeValue = resourceBundle.getString("raven.contact-support-dialog.product-code-value");
        String hostTypeParameter = resourceBundle.getString("raven.contact-support-dialog.host-type-parameter");
        String senParameter = resourceBundle.getString("raven.contact-support-dialog.sen-parameter");
        String jiraVersionParameter = resourceBundle.getString("raven.contact-support-dialog.jiraversion-parameter");
        String appVersionParameter = resourceBundle.getString("raven.contact-support-dialog.appversion-parameter");

        // Without a license manager the SEN field stays null and its pair is left out below.
        if(licenseManager != null) {
            setSen(licenseManager.getSupportEntitlementNumber());
        }

        if(licenseService != null && licenseService.getLicense() != null) {
            // The license's hosting type string is mapped to a bundle label by getHostingTypeCode
            // before it is stored.
            setHost(getHostingTypeCode(licenseService.getLicense().getHostingType()));
        }

        // BuildUtilsInfo is fetched from the component accessor at request time rather than
        // injected; a null result only omits the Jira version pair.
        BuildUtilsInfo buildUtilsInfo = ComponentAccessor.getComponent(BuildUtilsInfo.class);
        if(Objects.nonNull(buildUtilsInfo)) {
            setJiraVersion(buildUtilsInfo.getVersion());
        }

        // The plugin is looked up by its key, and its version is used only when the accessor
        // returns the plugin.
        Plugin plugin = pluginAccessor.getPlugin("com.soldara.plugins.xray");
        if (Objects.nonNull(plugin)) {
            setAppVersion(plugin.getPluginInformation().getVersion());
        }

        // The base URL from the app bundle is concatenated as is, so it must already end with the
        // separator the first pair needs.
        String resultUrl = resourceAppBundle.getString("intercom.technical-question.external-url");
        // Pairs are appended in a fixed order, each ending in '&' except the app version. Example:
        // product code P, host S and app version 9, with no SEN or Jira version, give base +
        // 'pc=P&ht=S&av=9', where pc, ht and av are the names read from the bundle. Without an app
        // version, the URL ends in '&'.
        if(StringUtils.isNotEmpty(productCodeValue)) {
            resultUrl += productCodeParameter + "=" + productCodeValue + "&";
        }
        if(StringUtils.isNotEmpty(this.getHost())) {
            resultUrl += hostTypeParameter + "=" + this.getHost() + "&";
        }
        if(StringUtils.isNotEmpty(this.getSen())) {
            resultUrl += senParameter + "=" + this.getSen() + "&";
        }
        if(StringUtils.isNotEmpty(this.getJiraVersion())) {
            resultUrl += jiraVersionParameter + "=" + this.getJiraVersion() + "&";
        }
        if(StringUtils.isNotEmpty(this.getAppVersion())) {
            resultUrl += appVersionParameter + "=" + this.getAppVersion();
        }
        // The built URL goes through the url field and is read back for the redirect.
        setUrl(resultUrl);

        return getRedirect(getUrl(), true);
    }

    // Matches the server and data-center type strings case-insensitively and returns the bundle's
    // label for that type. Any other value returns the NOT_APPLICABLE type string itself rather
    // than a bundle label.
    public String getHostingTypeCode(String hostingType) {
        if(hostingType.equalsIgnoreCase(HostingType.SERVER.getType())) {
            return resourceBundle.getString("raven.contact-support-dialog.hostingtype.server");
        }

        if(hostingType.equalsIgnoreCase(HostingType.DATA_CENTER.getType())) {
            return resourceBundle.getString("raven.contact-support-dialog.hostingtype.data-center");
        }

        return HostingType.NOT_APPLICABLE.getType();
    }

    private String getSen() {
        return sen;
    }

    private void setSen(String sen) {
        this.sen = sen;
    }

    private String getHost() {
        return host;
    }

    private void setHost(String host) {
        this.host = host;
    }

    private String getUrl() {
        return url;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    public String getJiraVersion() {
        return jiraVersion;
    }

    public void setJiraVersion(String jiraVersion) {
        this.jiraVersion = jiraVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

}
