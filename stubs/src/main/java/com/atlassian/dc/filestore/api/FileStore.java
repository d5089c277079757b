// Stand-in for the Atlassian file store API (com.atlassian.dc.filestore.api).
package com.atlassian.dc.filestore.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/**
 * A store of files addressed by paths.
 */
public interface FileStore {

    /**
     * A path in a file store.
     */
    interface Path {

        Path path(String... pathComponents);

        String getPathName();

        Optional<String> getLeafName();

        Optional<Path> getParent();

        Reader fileReader();

        DataSize getFileSize() throws IOException;

        boolean tryFileExists();

        boolean tryDeleteFile();

        void moveFile(Path destination) throws IOException;

        void copyFile(Path destination) throws IOException;
    }

    /**
     * Reads the content of a file.
     */
    interface Reader {

        void consume(InputStreamConsumer consumer) throws IOException;

        <T> T read(InputStreamFunction<T> function) throws IOException;

        InputStream openInputStream() throws IOException;
    }

    @FunctionalInterface
    interface InputStreamConsumer {

        void consume(InputStream inputStream) throws IOException;
    }

    @FunctionalInterface
    interface InputStreamFunction<T> {

        T apply(InputStream inputStream) throws IOException;
    }
}
