package com.soldara.raven.document.generator.engine;

import com.soldara.jiraxporter.commons.document.builder.api.dto.TimeTrackingConfigDto;

/**
 * Gives the host's time tracking settings to the document builder.
 */
public interface TimeTrackingConfigProvider {

    /**
     * The settings, or null when time tracking is off or they can not be read.
     */
    TimeTrackingConfigDto getTimeTrackingConfig();
}
