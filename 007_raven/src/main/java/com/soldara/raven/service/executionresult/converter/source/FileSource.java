package com.soldara.raven.service.executionresult.converter.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A report stored in a file.
 */
public class FileSource implements ReportSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileSource.class);

    private final File file;

    public FileSource(File file) {
        this.file = file;
    }

    @Override
    public Optional<InputStream> getInputStream() {
        try {
            // Opens a new stream on every call, which the caller must close. A missing file raises
            // FileNotFoundException, an IOException, and gives an empty result.
            return Optional.of(new FileInputStream(file));
        } catch (IOException e) {
            LOGGER.debug("Could not open report file {}", file, e);
            return Optional.empty();
        }
    }

    @Override
    public String getFileName() {
        return file.getName();
    }
}
