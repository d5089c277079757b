// Stand-in for the Configuration Manager for Jira SPI (com.botronsoft.cmj).
package com.botronsoft.cmj.spi.configuration;

import java.util.Optional;

/**
 * Maps the ids of an app's data from the source instance to the target instance, by mapping key.
 */
public interface AppMappingContext {

    Optional<String> lookupMapping(String mappingKey, String sourceId);

    Optional<Long> lookupMapping(String mappingKey, Long sourceId);

    void recordMapping(String mappingKey, String sourceId, String targetId);

    void recordMapping(String mappingKey, Long sourceId, Long targetId);
}
