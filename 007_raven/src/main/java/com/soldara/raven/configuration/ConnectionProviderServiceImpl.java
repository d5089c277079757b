/*
 * Leaves a single DbProvider record in ActiveObjects when initialize succeeds. It creates one if
 * none are found and deletes every record after the first if several are found. Any failure is
 * logged rather than thrown to the caller.
 */
package com.soldara.raven.configuration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.DbProvider;

import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionProviderServiceImpl implements ConnectionProviderService{

    private static final Logger log = LoggerFactory.getLogger(ConnectionProviderServiceImpl.class);

    private final ActiveObjects activeObjects;

    public ConnectionProviderServiceImpl(final ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public void initialize() {
        log.debug("Initializing - Connection Provider Service");
        try {
            DbProvider[] dbProviders = activeObjects.find(DbProvider.class);
            if (ArrayUtils.isEmpty(dbProviders)) {
                // Called with no field values, so the new record carries only what ActiveObjects
                // sets by default.
                activeObjects.create(DbProvider.class);
            } else if (dbProviders.length > 1) {
                // keep only the first provider
                Stream.of(dbProviders)
                        .skip(1)
                        .forEach(activeObjects::delete);
            }
        } catch (Exception ex) {
            // Because the exception is swallowed, a failure can leave the records unchanged or
            // only partly trimmed.
            log.error("Error to initialize the connection provider", ex);
        }
    }
}
