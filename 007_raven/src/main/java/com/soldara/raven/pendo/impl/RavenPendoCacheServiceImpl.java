package com.soldara.raven.pendo.impl;

import com.atlassian.cache.Cache;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.soldara.raven.cache.RavenCacheFactory;
import com.soldara.raven.license.EvaluationLicense;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.pendo.XrayPendoCacheService;
import com.soldara.raven.util.PluginUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the in-app guidance context of a user from the host and the installed licence, and keeps
 * it per user key for 30 minutes. The language is read on every call, since it follows the request.
 * Callers get a copy, so the cached map is never changed by them. A null user key (anonymous
 * request) is answered without the cache.
 */
public class RavenPendoCacheServiceImpl implements XrayPendoCacheService {

    private static final Logger LOG = LoggerFactory.getLogger(RavenPendoCacheServiceImpl.class);

    /**
     * 30 * 60 = 1800 seconds, so a changed licence or admin right can take up to this long to show
     * for a cached user.
     */
    private static final int CACHE_TTL_SECONDS = 30 * 60;

    /**
     * These keys name the entries callers read, so renaming one changes what every caller
     * receives.
     */
    private static final String VISITOR_ID = "pendoVisitorId";
    private static final String ACCOUNT_ID = "pendoAccountId";
    private static final String COMPANY_NAME = "pendoCompanyName";
    private static final String LICENSE_TYPE = "pendoLicenseType";
    private static final String LICENSE_VALID = "pendoLicenseValid";
    private static final String EVALUATION = "pendoEvaluation";
    private static final String ADMIN = "pendoIsAdmin";
    private static final String HOST_VERSION = "pendoJiraVersion";
    private static final String APP_VERSION = "pendoAppVersion";
    private static final String BASE_URL = "pendoBaseUrl";
    private static final String LANGUAGE = "pendoLanguage";

    private final LicenseService licenseService;
    private final UserManager userManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final BuildUtilsInfo buildUtilsInfo;
    private final PluginAccessor pluginAccessor;
    private final JiraBaseUrls jiraBaseUrls;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final Cache<String, Map<String, Object>> configurationByUserKey;

    public RavenPendoCacheServiceImpl(RavenCacheFactory ravenCacheFactory, LicenseService licenseService,
                                      UserManager userManager, GlobalPermissionManager globalPermissionManager,
                                      BuildUtilsInfo buildUtilsInfo, PluginAccessor pluginAccessor,
                                      JiraBaseUrls jiraBaseUrls, JiraAuthenticationContext jiraAuthenticationContext) {
        this.licenseService = licenseService;
        this.userManager = userManager;
        this.globalPermissionManager = globalPermissionManager;
        this.buildUtilsInfo = buildUtilsInfo;
        this.pluginAccessor = pluginAccessor;
        this.jiraBaseUrls = jiraBaseUrls;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        // buildConfiguration is the loader, so a cache miss builds the entry for that key from the
        // host and licence. The cache is named after the interface, not this class.
        this.configurationByUserKey = ravenCacheFactory.createCache(this::buildConfiguration, Collections.emptySet(),
                XrayPendoCacheService.class.getName() + ".cache", CACHE_TTL_SECONDS);
    }

    @Override
    public Map<String, Object> getPendoConfiguration(String userKey) {
        // A copy is taken so the language put below never reaches the shared, unmodifiable cached
        // map. A null key is built afresh on each call and never stored.
        Map<String, Object> configuration = new HashMap<>(userKey == null
                ? buildConfiguration(null)
                : configurationByUserKey.get(userKey));
        // Put after the copy, so the cache holds no language and each request gets its own locale.
        configuration.put(LANGUAGE, currentLanguage());
        return configuration;
    }

    /**
     * The values of one user that stay the same between requests.
     */
    private Map<String, Object> buildConfiguration(String userKey) {
        LOG.debug("Building the in-app guidance context of user {}", userKey);
        Map<String, Object> configuration = new HashMap<>();
        // An anonymous user gets an empty visitor id, not null; every value put here is non-null.
        configuration.put(VISITOR_ID, StringUtils.defaultString(userKey));
        configuration.put(ADMIN, isAdmin(userKey));

        // Without a licence the text values are empty and evaluation is false. Validity is read
        // from the licence status, not from the licence object.
        EvaluationLicense license = licenseService.getLicense();
        configuration.put(LICENSE_VALID, licenseService.getLicenseStatus().isValid());
        configuration.put(ACCOUNT_ID, license == null ? "" : StringUtils.defaultString(license.getEntitlementId()));
        configuration.put(COMPANY_NAME, license == null ? "" : StringUtils.defaultString(license.getCompanyName()));
        configuration.put(LICENSE_TYPE, license == null ? "" : StringUtils.defaultString(license.getLicenseType()));
        configuration.put(EVALUATION, license != null && license.isEvaluation());

        configuration.put(HOST_VERSION, StringUtils.defaultString(buildUtilsInfo.getVersion()));
        configuration.put(APP_VERSION, appVersion());
        configuration.put(BASE_URL, StringUtils.defaultString(jiraBaseUrls.baseUrl()));
        // Unmodifiable because one instance is served from the cache to every call for this user.
        return Collections.unmodifiableMap(configuration);
    }

    private boolean isAdmin(String userKey) {
        if (userKey == null) {
            return false;
        }
        ApplicationUser user = userManager.getUserByKey(userKey);
        // An unknown key is never an admin; either of the two global admin permissions is enough.
        return user != null && (globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)
                || globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user));
    }

    private String appVersion() {
        // Empty when the plugin or its information is absent, so the value is never null.
        return Optional.ofNullable(pluginAccessor.getPlugin(PluginUtil.PLUGIN_KEY))
                .map(Plugin::getPluginInformation)
                .map(information -> information.getVersion())
                .orElse("");
    }

    private String currentLanguage() {
        Locale locale = jiraAuthenticationContext.getLocale();
        // Only the language part of the locale: en_GB gives "en".
        return locale == null ? "" : locale.getLanguage();
    }
}
