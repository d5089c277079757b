package com.soldara.atlassian.license.validator.utils;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationKeys;
import com.soldara.atlassian.license.validator.LicenseDetails;
import com.soldara.wrapper.LicenseManagerProxy;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Finds the host application licence that counts for the app.
 */
public final class LicenseUtils {

    /**
     * The order decides ties: an earlier key keeps the pick when a later one has the same user
     * limit.
     */
    private static final List<ApplicationKey> APPLICATIONS = Arrays.asList(
            ApplicationKeys.SOFTWARE, ApplicationKeys.CORE, ApplicationKeys.SERVICE_DESK);

    private LicenseUtils() {
    }

    /**
     * Of the installed Software, Core and Service Desk licences, the first unlimited one, or else
     * the one with most users; empty when none is installed.
     */
    public static Optional<LicenseDetails> getAppLicenseDetails(LicenseManagerProxy licenseManagerProxy) {
        // The null check lets a first licence with a limit of 0 still be chosen.
        com.atlassian.jira.license.LicenseDetails chosen = null;
        int chosenLimit = 0;
        for (ApplicationKey key : APPLICATIONS) {
            Optional<com.atlassian.jira.license.LicenseDetails> license = licenseManagerProxy.getLicense(key);
            if (!license.isPresent()) {
                continue;
            }
            int userLimit = license.get().getLicensedApplications().getUserLimit(key);
            // -1 means unlimited, so the search ends at once and later keys are not looked at.
            if (userLimit == -1) {
                return Optional.of(new LicenseDetails(license.get()));
            }
            if (chosen == null || userLimit > chosenLimit) {
                chosen = license.get();
                chosenLimit = userLimit;
            }
        }
        return Optional.ofNullable(chosen).map(LicenseDetails::new);
    }
}
