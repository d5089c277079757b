/*
 * Chooses which Jira application license (Software, Core or Service Desk) stands for the instance,
 * and derives a LicenseType from a LicenseDetails. Both selection methods read the three licenses
 * through LicenseManagerProxy in the fixed order Software, Core, Service Desk. They return at once
 * on the first license with a user limit of -1. Otherwise they keep the candidate whose limit is
 * strictly larger than the best so far, starting from 0. One variant skips evaluation licenses and
 * can hand null key and details to LicenseDetailsLookup.of. The other requires a non-null
 * JiraLicense, accepts evaluations and returns an empty Optional when nothing qualifies.
 */
package com.soldara.raven.util;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.soldara.raven.license.LicenseDetailsLookup;
import com.soldara.wrapper.LicenseManagerProxy;
import com.soldara.wrapper.LicenseManagerProxyImpl;

import java.lang.reflect.Method;
import java.util.Optional;

public class LicenseUtils {
    /**
     * getJiraLicense is looked up by reflection, so the code runs against LicenseDetails types
     * with or without that method. Any exception falls through to the flag-based mapping below.
     * That includes NoSuchMethodException, and a NullPointerException when the method returns
     * null.
     */
    public static LicenseType getLicenseType(final LicenseDetails licenseDetails) {
        
        try {
            Method getJiraLicense = LicenseDetails.class.getMethod("getJiraLicense");
            
            if (getJiraLicense != null) {
                return ((JiraLicense) getJiraLicense.invoke(licenseDetails))
                        .getLicenseType();
            }
        } catch (Exception e) { 
        }
        
        return getLicenseTypeFromLicenseDetails(licenseDetails);
    }
    
    /**
     * Flags are checked in a fixed order and the first one set wins, so a license reporting both
     * commercial and community maps to COMMERCIAL. Returns null when no flag is set.
     */
    private static LicenseType getLicenseTypeFromLicenseDetails(final LicenseDetails licenseDetails) {    
        if (licenseDetails.isCommercial()) {
            return LicenseType.COMMERCIAL;
        } else if (licenseDetails.isCommunity()) {
            return LicenseType.COMMUNITY;
        } else if (licenseDetails.isDemonstration()) {
            return LicenseType.DEMONSTRATION;
        } else if (licenseDetails.isDeveloper()) {
            return LicenseType.DEVELOPER;
        } else if (licenseDetails.isNonProfit()) {
            return LicenseType.NON_PROFIT;
        } else if (licenseDetails.isOpenSource()) {
            return LicenseType.OPEN_SOURCE;
        } else if (licenseDetails.isPersonalLicense()) {
            return LicenseType.PERSONAL;
        } else if (licenseDetails.isStarter()) {
            return LicenseType.STARTER;
        }
        
        return null;
    }
    
    /**
     * Returns the non-evaluation license with an unlimited user limit or else the largest one. For
     * example, Software 10 users, Core 25 and Service Desk 20 give Core: 25 > 10 replaces
     * Software, and 20 is not > 25.
     */
    public static LicenseDetailsLookup getApplicationLicenseDetails(JiraLicenseManager jiraLicenseManager) {
            
            
            // This is the running best limit. Because it starts at 0, Core or Service Desk is
            // picked only with a positive limit, unless it beats a Software limit that was already
            // taken.
            int userLimit = 0;
            LicenseDetails ld = null;
            ApplicationKey appKey = null;
            
            LicenseManagerProxy licenseManagerProxy = new LicenseManagerProxyImpl(jiraLicenseManager);
            Optional<LicenseDetails> software = licenseManagerProxy.getLicense(ApplicationKeys.SOFTWARE);
            // A license whose getJiraLicense() is null counts as non-evaluation here, so it stays
            // a candidate.
            if (software.isPresent() && 
                    (software.get().getJiraLicense() == null || !software.get().getJiraLicense().isEvaluation())) {
                // Software is the first candidate, so it is taken whenever it qualifies, whatever
                // its limit.
                ld = software.get();
                appKey = ApplicationKeys.SOFTWARE;
                userLimit = ld.getLicensedApplications().getUserLimit(ApplicationKeys.SOFTWARE);
                // A limit of -1 returns at once and skips Core and Service Desk entirely.
                if (userLimit == -1) {
                    return LicenseDetailsLookup.of(ApplicationKeys.SOFTWARE, ld);
                }
            }

            Optional<LicenseDetails> core = licenseManagerProxy.getLicense(ApplicationKeys.CORE);
            if (core.isPresent() &&
                    (core.get().getJiraLicense() == null || !core.get().getJiraLicense().isEvaluation())) {
                LicenseDetails core_product = core.get();
                int coreUserLimit = core_product.getLicensedApplications().getUserLimit(ApplicationKeys.CORE);
                if (coreUserLimit == -1) {
                    return LicenseDetailsLookup.of(ApplicationKeys.CORE, core_product);
                } else if (coreUserLimit > userLimit) {
                    ld = core.get();
                    appKey = ApplicationKeys.CORE;
                    userLimit = coreUserLimit;
                }
            }

            Optional<LicenseDetails> serviceDesk = licenseManagerProxy.getLicense(ApplicationKeys.SERVICE_DESK);
            /**
             * In case the Service Desk is not evaluation and bigger than the previous bigger license
             */
            if (serviceDesk.isPresent()
                    && (serviceDesk.get().getJiraLicense() == null || !serviceDesk.get().getJiraLicense().isEvaluation())
                    ) {
                LicenseDetails servicedesk_product = serviceDesk.get();
                int servicedeskUserLimit = servicedesk_product.getLicensedApplications()
                        .getUserLimit(ApplicationKeys.SERVICE_DESK);
                /* In case the Service Desk license is unlimited we return it to avoid bundled evaluation */
                if (servicedeskUserLimit == -1) {
                    return LicenseDetailsLookup.of(ApplicationKeys.SERVICE_DESK, servicedesk_product);
                } else if (servicedeskUserLimit > userLimit) {
                    /* In case the Service Desk product is not unlimited and it has the biggest legit user limit we save it */
                    ld = serviceDesk.get();
                    // Service Desk is the last candidate, so the running limit is not read after
                    // this point.
                    appKey = ApplicationKeys.SERVICE_DESK;
                }
            }

            // appKey and ld are both null when no license qualified, and both non-null otherwise.
            return LicenseDetailsLookup.of(appKey, ld);
    }
    
    
    /**
     * Uses the same selection order and limit rules as the method above, but counts evaluation
     * licenses. A license whose getJiraLicense() is null is skipped here.
     */
    public static Optional<LicenseDetailsLookup> getApplicationLicenseDetailsIncludeEvaluation(JiraLicenseManager jiraLicenseManager) {
        
        
        int userLimit = 0;
        LicenseDetails ld = null;
        ApplicationKey appKey = null;
        
        LicenseManagerProxy licenseManagerProxy = new LicenseManagerProxyImpl(jiraLicenseManager);
        Optional<LicenseDetails> software = licenseManagerProxy.getLicense(ApplicationKeys.SOFTWARE);
        // Unlike the non-evaluation variant, a null JiraLicense excludes the license instead of
        // letting it pass.
        if (software.isPresent() && software.get().getJiraLicense() != null
                ) {
            ld = software.get();
            appKey = ApplicationKeys.SOFTWARE;
            userLimit = ld.getLicensedApplications().getUserLimit(ApplicationKeys.SOFTWARE);
            if (userLimit == -1) {
                return Optional.of(LicenseDetailsLookup.of(ApplicationKeys.SOFTWARE, ld));
            }
        }

        Optional<LicenseDetails> core = licenseManagerProxy.getLicense(ApplicationKeys.CORE);
        if (core.isPresent() && core.get().getJiraLicense() != null) {
            final LicenseDetails core_product = core.get();
            final int coreUserLimit = core_product
                                            .getLicensedApplications()
                                            .getUserLimit(ApplicationKeys.CORE);
            if (coreUserLimit == -1) {
                return Optional.of(LicenseDetailsLookup.of(ApplicationKeys.CORE, core_product));
            } else if (coreUserLimit > userLimit) {
                ld = core.get();
                appKey = ApplicationKeys.CORE;
                userLimit = coreUserLimit;
            }
        }

        Optional<LicenseDetails> serviceDesk = licenseManagerProxy.getLicense(ApplicationKeys.SERVICE_DESK);
        /**
         * In case the Service Desk has a license and is bigger than the
         * previous
         */
        if (serviceDesk.isPresent() && serviceDesk.get().getJiraLicense() != null) {
            final LicenseDetails servicedesk_product = serviceDesk.get();
            final int servicedeskUserLimit = servicedesk_product
                                                    .getLicensedApplications()
                                                    .getUserLimit(ApplicationKeys.SERVICE_DESK);
            /*
             * In case the Service Desk license is unlimited we return it to
             * avoid bundled evaluation
             */
            if (servicedeskUserLimit == -1) {
                return Optional.of(LicenseDetailsLookup.of(ApplicationKeys.SERVICE_DESK, servicedesk_product));
            } else if (servicedeskUserLimit > userLimit) {
                ld = serviceDesk.get();
                appKey = ApplicationKeys.SERVICE_DESK;
            }
        }

        // The lambda below can only capture an effectively final local, and appKey is reassigned
        // above.
        final ApplicationKey finalKey = appKey;
        // An empty Optional results only when no license was selected, since ld and appKey are
        // always set together.
        return Optional
                .ofNullable(ld)
                .map(licenseDetails -> LicenseDetailsLookup.of(finalKey, licenseDetails));
    }
    
    public static Optional<LicenseDetailsLookup> getApplicationLicenseDetailsIncludeEvaluation() {
        // Resolves JiraLicenseManager from ComponentAccessor on each call instead of taking it as
        // an argument.
        return getApplicationLicenseDetailsIncludeEvaluation(ComponentAccessor.getComponent(JiraLicenseManager.class));
    }

}
