package com.soldara.raven.issue.link.impl;

import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationKey;
import com.soldara.raven.issue.link.RavenIssueLinkTypeManager;
import com.soldara.raven.util.RavenProperties;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up the link type between tests and requirements and the one between test executions and defects. The
 * link type of each is the one of its stored id, else the one of its stored (or default) name, else a new one
 * made with the stored (or default) name and descriptions; its id, name and descriptions are stored in the
 * plug-in's properties, where the configuration reads them.
 */
public class RavenIssueLinkTypeManagerImpl implements RavenIssueLinkTypeManager
{
    private static final Logger LOG = LoggerFactory.getLogger(RavenIssueLinkTypeManagerImpl.class);

    /**
     * The link types Raven relates its issues with: the stored properties of each and the name and descriptions a
     * new one gets when none is stored.
     */
    private enum RavenLinkType
    {
        /**
         * With no stored values, a requirement "is tested by" a test, and the test "tests" it.
         */
        TESTS(RavenConfigurationKey.TESTS_ISSUELINK_ID, RavenConfigurationKey.TESTS_ISSUELINK_NAME,
                RavenConfigurationKey.TESTS_ISSUELINK_INWARD, RavenConfigurationKey.TESTS_ISSUELINK_OUTWARD,
                "Test", "is tested by", "tests"),
        DEFECT(RavenConfigurationKey.DEFECT_ISSUELINK_ID, RavenConfigurationKey.DEFECT_ISSUELINK_NAME,
                RavenConfigurationKey.DEFECT_ISSUELINK_INWARD, RavenConfigurationKey.DEFECT_ISSUELINK_OUTWARD,
                "Defect", "created by", "created");

        private final RavenConfigurationKey idKey;
        private final RavenConfigurationKey nameKey;
        private final RavenConfigurationKey inwardKey;
        private final RavenConfigurationKey outwardKey;
        private final String defaultName;
        private final String defaultInward;
        private final String defaultOutward;

        RavenLinkType(RavenConfigurationKey idKey, RavenConfigurationKey nameKey, RavenConfigurationKey inwardKey,
                RavenConfigurationKey outwardKey, String defaultName, String defaultInward, String defaultOutward)
        {
            this.idKey = idKey;
            this.nameKey = nameKey;
            this.inwardKey = inwardKey;
            this.outwardKey = outwardKey;
            this.defaultName = defaultName;
            this.defaultInward = defaultInward;
            this.defaultOutward = defaultOutward;
        }
    }

    private final IssueLinkTypeManager issueLinkTypeManager;
    private final RavenConfiguration configuration;

    public RavenIssueLinkTypeManagerImpl(IssueLinkTypeManager issueLinkTypeManager, RavenConfiguration configuration)
    {
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.configuration = configuration;
    }

    @Override
    public void createIssueLinkTypes()
    {
        for (RavenLinkType linkType : RavenLinkType.values()) {
            // A stored id that still resolves leaves this link type and all four of its stored
            // properties untouched.
            if (findById(linkType).isPresent()) {
                continue;
            }
            String name = stored(linkType.nameKey).orElse(linkType.defaultName);
            // An existing type with the name is adopted, so a second type with the same name is
            // not created.
            IssueLinkType issueLinkType = findByName(name).orElseGet(() -> create(linkType, name));
            // Null only when the type cannot be found by name even after creating it; its
            // properties are then left as they were.
            if (issueLinkType == null) {
                LOG.error("The issue link type '{}' could not be created", name);
                continue;
            }
            // All four properties are rewritten from the type itself, so they match the type even
            // when it was found by name with other descriptions.
            store(linkType.idKey, String.valueOf(issueLinkType.getId()));
            store(linkType.nameKey, issueLinkType.getName());
            store(linkType.inwardKey, issueLinkType.getInward());
            store(linkType.outwardKey, issueLinkType.getOutward());
        }
        // The configuration keeps a copy of the settings it read, so it reads them again.
        configuration.markChanged();
    }

    private Optional<IssueLinkType> findById(RavenLinkType linkType)
    {
        // A blank or non-numeric id counts as not stored. An id whose type no longer exists gives
        // empty here, so the lookup falls back to the name.
        return stored(linkType.idKey).filter(StringUtils::isNumeric).map(Long::valueOf)
                .map(issueLinkTypeManager::getIssueLinkType);
    }

    private Optional<IssueLinkType> findByName(String name)
    {
        // The first type returned is used when several share the name.
        return issueLinkTypeManager.getIssueLinkTypesByName(name).stream().findFirst();
    }

    private IssueLinkType create(RavenLinkType linkType, String name)
    {
        LOG.info("Creating the issue link type {}", name);
        // Jira takes the outward description before the inward one. The style is left null.
        issueLinkTypeManager.createIssueLinkType(name, stored(linkType.outwardKey).orElse(linkType.defaultOutward),
                stored(linkType.inwardKey).orElse(linkType.defaultInward), null);
        // Creating returns nothing, so the new type is read back by its name.
        return findByName(name).orElse(null);
    }

    private static Optional<String> stored(RavenConfigurationKey key)
    {
        // Read by the type the value was stored with, which may be a number or a text.
        return RavenProperties.getType(key.getKey()).map(key::readProperty).map(Object::toString)
                .filter(StringUtils::isNotBlank);
    }

    private static void store(RavenConfigurationKey key, String value)
    {
        // A value kept with another type (such as a number) is replaced by the text.
        if (RavenProperties.exists(key.getKey())) {
            RavenProperties.remove(key.getKey());
        }
        RavenProperties.set(key.getKey(), value);
    }
}
