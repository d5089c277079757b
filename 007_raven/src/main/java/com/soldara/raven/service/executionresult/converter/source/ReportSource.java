package com.soldara.raven.service.executionresult.converter.source;

import java.io.InputStream;
import java.util.Optional;

/**
 * A report to convert. Each call to getInputStream opens a fresh stream, so a report can be read
 * more than once.
 */
public interface ReportSource {
    /**
     * Empty when the report cannot be opened.
     */
    Optional<InputStream> getInputStream();

    /**
     * Used to name the report, for example in log messages.
     */
    String getFileName();
}
