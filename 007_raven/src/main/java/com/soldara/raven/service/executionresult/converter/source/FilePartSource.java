package com.soldara.raven.service.executionresult.converter.source;

import com.atlassian.plugins.rest.common.multipart.FilePart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A report uploaded as one part of a multipart request.
 */
public class FilePartSource implements ReportSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilePartSource.class);

    private final FilePart filePart;

    public FilePartSource(FilePart filePart) {
        this.filePart = filePart;
    }

    @Override
    public Optional<InputStream> getInputStream() {
        try {
            // A part that yields no stream is treated the same as one that cannot be read.
            return Optional.ofNullable(filePart.getInputStream());
        } catch (IOException e) {
            // The failure is logged only at debug level. Callers see just an empty result.
            LOGGER.debug("Could not read report part {}", filePart.getName(), e);
            return Optional.empty();
        }
    }

    @Override
    public String getFileName() {
        return filePart.getName();
    }
}
