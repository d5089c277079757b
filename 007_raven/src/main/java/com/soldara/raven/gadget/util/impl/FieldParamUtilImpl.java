/*
 * Turns a version parameter into a display name: numeric input is looked up as a version ID
 * through VersionManager, and any other input comes back unchanged.
 */
package com.soldara.raven.gadget.util.impl;

import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.soldara.raven.gadget.util.FieldParamUtil;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldParamUtilImpl implements FieldParamUtil {
    private static final Logger LOG = LoggerFactory.getLogger( FieldParamUtilImpl.class );

    private final VersionManager versionManager;

    public FieldParamUtilImpl(VersionManager versionManager) {
        this.versionManager = versionManager;
    }

    @Override
    @Nullable
    public String resolveVersionName(@Nullable String versionNameOrID) {
        // Null or blank input skips the lookup and is returned as is, and an unknown or
        // unparseable ID also falls back to the input; for example "10001" yields that version's
        // name if it exists, and "Release 2" yields "Release 2".
        return Optional.ofNullable(versionNameOrID)
                .filter(StringUtils::isNotBlank)
                .flatMap(this::findVersion)
                .map(Version::getName)
                .orElse(versionNameOrID);
    }

    private Optional<Version> findVersion(@Nonnull final String versionNameOrID) {
        try {
            // Trimming lets " 42 " parse as ID 42.
            long id = Long.parseLong(versionNameOrID.trim());
            LOG.debug("Found a version ID: {}", id);
            return Optional.ofNullable(versionManager.getVersion(id));
        } catch(NumberFormatException nfe) {
            LOG.debug("Found a version name: {}", versionNameOrID);
            return Optional.empty();
        }
    }
}
