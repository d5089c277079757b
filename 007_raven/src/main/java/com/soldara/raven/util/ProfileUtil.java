/*
 * Tells whether the application runs under the production profile. It reads the "profileId" key
 * from the "app" resource bundle and compares the value with "PRD".
 */
package com.soldara.raven.util;

import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

public final class ProfileUtil {

    private ProfileUtil() {

    }

    private static final String APP_BUNDLE = "app";
    private static final String PROFILE_PROPERTY = "profileId";
    private static final String PRD_PROFILE_ID = "PRD";

    private static String getProfileId() {
        // getBundle with a name only resolves the bundle for the JVM's default locale.
        return Optional.ofNullable(ResourceBundle.getBundle(APP_BUNDLE))
                .map(bundle -> bundle.getString(PROFILE_PROPERTY))
                .orElse("");
    }

    public static boolean isPrdProfile() {
        // StringUtils.equals is exact and case-sensitive, so "prd" or " PRD" is not the production
        // profile.
        return StringUtils.equals(getProfileId(), PRD_PROFILE_ID);
    }

}
