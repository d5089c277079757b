package com.soldara.raven.license.impl;

import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.soldara.atlassian.license.api.config.HostingType;
import com.soldara.atlassian.license.validator.LicenseValidationStatus;
import com.soldara.raven.license.EvaluationLicense;
import com.soldara.raven.license.InternalLicenseDecoder;
import com.soldara.raven.license.LicenseDetailsLookup;
import com.soldara.raven.license.LicenseInfo;
import com.soldara.raven.license.LicenseInstallService;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.LicenseStatus;
import com.soldara.raven.util.LicenseUtils;
import com.soldara.raven.util.RavenProperties;

import java.time.ZonedDateTime;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The licence comes from the plug-in manager when it holds one for Raven; otherwise from the key installed in
 * Raven's settings, which must decode, name this instance's server id and be in force today. Anything else is
 * refused.
 */
public class InternalLicenseManager implements LicenseService, LicenseInstallService
{
    private static final Logger LOG = LoggerFactory.getLogger(InternalLicenseManager.class);

    /**
     * Settings key of the installed licence key: install writes it, clear removes it, and every
     * check reads it.
     */
    static final String LICENSE_KEY_PROPERTY = "raven.license.key";

    private static final String NO_LICENSE_MESSAGE = "No license is installed for Raven.";
    private static final String INVALID_MESSAGE = "The Raven license is not valid for this instance.";
    private static final String EXPIRED_MESSAGE = "The Raven license has expired.";
    /**
     * Type reported for any plug-in manager licence, whatever its own type.
     */
    private static final String PLUGIN_LICENSE_TYPE = "commercial";
    /**
     * Shown when no entitlement number or organisation can be found.
     */
    private static final String NOT_AVAILABLE = "N/A";

    private final PluginLicenseManager pluginLicenseManager;
    private final JiraLicenseManager jiraLicenseManager;
    private final InternalLicenseDecoder licenseDecoder;

    public InternalLicenseManager(PluginLicenseManager pluginLicenseManager, JiraLicenseManager jiraLicenseManager,
            InternalLicenseDecoder licenseDecoder)
    {
        this.pluginLicenseManager = pluginLicenseManager;
        this.jiraLicenseManager = jiraLicenseManager;
        this.licenseDecoder = licenseDecoder;
    }

    @Override
    public LicenseStatus getLicenseStatus()
    {
        // A plug-in manager licence takes precedence over an installed key; only its expiry is
        // checked, not the server id.
        Optional<PluginLicense> pluginLicense = getPluginLicense();
        if (pluginLicense.isPresent()) {
            // A licence with no expiry date never counts as expired here.
            boolean expired = pluginLicense.get().getExpiryZonedDate()
                    .map(expiry -> expiry.isBefore(ZonedDateTime.now()))
                    .orElse(false);
            return expired ? new LicenseStatus(LicenseValidationStatus.EXPIRED, EXPIRED_MESSAGE)
                    : new LicenseStatus(LicenseValidationStatus.OK, null);
        }
        // The installed key is consulted only when the plug-in manager holds no licence.
        String key = getInstalledKey();
        if (key == null) {
            return new LicenseStatus(LicenseValidationStatus.NO_LICENSE, NO_LICENSE_MESSAGE);
        }
        // decode may return null, which check reports as invalid.
        return check(licenseDecoder.decode(key));
    }

    @Override
    public LicenseStatus checkLicense()
    {
        return getLicenseStatus();
    }

    @Override
    public LicenseInfo getLicenseInfo()
    {
        Optional<PluginLicense> pluginLicense = getPluginLicense();
        if (pluginLicense.isPresent()) {
            PluginLicense license = pluginLicense.get();
            // A plug-in manager licence is reported with this instance's server id and unlimited
            // users; its end date is null when it has no expiry.
            return new LicenseInfo(null, license.getCreationZonedDate().toLocalDate().toString(),
                    license.getExpiryZonedDate().map(date -> date.toLocalDate().toString()).orElse(null),
                    jiraLicenseManager.getServerId(), null, true, PLUGIN_LICENSE_TYPE);
        }
        String key = getInstalledKey();
        LicenseInfo info = key == null ? null : licenseDecoder.decode(key);
        // A key that does not decode or names another server is reported with its key but no
        // dates, so isValid is false.
        if (info == null || !isForThisServer(info)) {
            return new LicenseInfo(key, null, null, null, null, false, null);
        }
        return info;
    }

    @Override
    public EvaluationLicense getLicense()
    {
        // With no licence from either source this returns null rather than an empty licence.
        if (!getPluginLicense().isPresent() && getInstalledKey() == null) {
            return null;
        }
        Optional<LicenseDetails> hostLicense = LicenseUtils.getApplicationLicenseDetailsIncludeEvaluation(jiraLicenseManager)
                .map(LicenseDetailsLookup::getLicenseDetails);
        // No host licence gives not applicable; otherwise Data Center or Server.
        String hostingType = hostLicense.map(details -> details.isDataCenter() ? HostingType.DATA_CENTER : HostingType.SERVER)
                .orElse(HostingType.NOT_APPLICABLE).getType();
        String company = hostLicense.map(LicenseDetails::getOrganisation).orElse(NOT_AVAILABLE);
        // The hosting type fills both the hosting and the platform fields.
        return new EvaluationLicense(getLicenseInfo(), getSupportEntitlementNumber(), company, hostingType, hostingType);
    }

    @Override
    public EvaluationLicense getEvaluationLicense()
    {
        EvaluationLicense license = getLicense();
        // Null for a non-evaluation licence as well as when none is installed.
        return license != null && license.isEvaluation() ? license : null;
    }

    @Override
    public LicenseStatus installLicense(String licenseKey)
    {
        // Blank input counts as no key; the trimmed key is what gets decoded and stored.
        String key = StringUtils.trimToNull(licenseKey);
        if (key == null) {
            return new LicenseStatus(LicenseValidationStatus.NO_LICENSE, NO_LICENSE_MESSAGE);
        }
        // The key is stored only after passing the same check used for the status, so a refused
        // key leaves any earlier key in place.
        LicenseStatus status = check(licenseDecoder.decode(key));
        if (status.isValid()) {
            RavenProperties.setText(LICENSE_KEY_PROPERTY, key);
            LOG.info("Raven license installed");
        } else {
            // Only the status is logged, never the key.
            LOG.warn("Raven license refused: {}", status.getValidationStatus());
        }
        return status;
    }

    @Override
    public void clearLicense()
    {
        // Only the installed key goes; a plug-in manager licence still applies afterwards.
        RavenProperties.remove(LICENSE_KEY_PROPERTY);
        LOG.info("Raven license removed");
    }

    /**
     * The support entitlement number of the plug-in manager's licence, else of the host's, else N/A.
     */
    public String getSupportEntitlementNumber()
    {
        // The plug-in manager gives the number as an Option; undefined or null values fall through
        // to the host licence.
        Optional<String> pluginSen = getPluginLicense()
                .flatMap(license -> Optional.ofNullable(license.getSupportEntitlementNumber())
                        .flatMap(sen -> sen.isDefined() ? Optional.ofNullable(sen.get()) : Optional.empty()));
        if (pluginSen.isPresent()) {
            return pluginSen.get();
        }
        return LicenseUtils.getApplicationLicenseDetailsIncludeEvaluation(jiraLicenseManager)
                .map(LicenseDetailsLookup::getLicenseDetails)
                .map(LicenseDetails::getSupportEntitlementNumber)
                .orElse(NOT_AVAILABLE);
    }

    private LicenseStatus check(LicenseInfo info)
    {
        // The server check comes first, so a key for another instance reports INVALID even when it
        // has also expired.
        if (info == null || !isForThisServer(info)) {
            return new LicenseStatus(LicenseValidationStatus.INVALID, INVALID_MESSAGE);
        }
        // Expiry is checked before validity so an outdated key reports EXPIRED; a key not yet in
        // force falls through to INVALID.
        if (info.isExpired()) {
            return new LicenseStatus(LicenseValidationStatus.EXPIRED, EXPIRED_MESSAGE);
        }
        return info.isValid() ? new LicenseStatus(LicenseValidationStatus.OK, null)
                : new LicenseStatus(LicenseValidationStatus.INVALID, INVALID_MESSAGE);
    }

    private boolean isForThisServer(LicenseInfo info)
    {
        String serverId = jiraLicenseManager.getServerId();
        // Ignores case and surrounding whitespace; a missing id on either side never matches.
        return info.getServerId() != null && serverId != null && info.getServerId().trim().equalsIgnoreCase(serverId.trim());
    }

    private String getInstalledKey()
    {
        // A stored blank value counts as no key.
        return RavenProperties.exists(LICENSE_KEY_PROPERTY) ? StringUtils.trimToNull(RavenProperties.getText(LICENSE_KEY_PROPERTY)) : null;
    }

    private Optional<PluginLicense> getPluginLicense()
    {
        // With no plug-in manager available, only the installed key is used.
        if (pluginLicenseManager == null) {
            return Optional.empty();
        }
        io.atlassian.fugue.Option<PluginLicense> license = pluginLicenseManager.getLicense();
        // A null Option and an undefined one both mean no plug-in licence.
        return license != null && license.isDefined() ? Optional.ofNullable(license.get()) : Optional.empty();
    }
}
