// Stand-in for the Atlassian Data Center file store API (com.atlassian.dc.filestore).
package com.atlassian.dc.filestore.impl.filesystem;

import com.atlassian.dc.filestore.api.DataSize;
import com.atlassian.dc.filestore.api.FileStore;
import com.atlassian.dc.filestore.api.compat.FilesystemPath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

/**
 * The file store on the local file system.
 */
public final class FilesystemFileStore {

    private FilesystemFileStore() {
    }

    public static FilesystemPath forFile(File file) {
        return new LocalPath(file.getAbsoluteFile().toPath());
    }

    private static final class LocalPath implements FilesystemPath {

        private final Path path;

        private LocalPath(Path path) {
            this.path = path;
        }

        @Override
        public FileStore.Path path(String... pathComponents) {
            Path child = path;
            for (String component : pathComponents) {
                child = child.resolve(component);
            }
            return new LocalPath(child);
        }

        @Override
        public String getPathName() {
            return path.toString();
        }

        @Override
        public Optional<String> getLeafName() {
            return Optional.ofNullable(path.getFileName()).map(Path::toString);
        }

        @Override
        public Optional<FileStore.Path> getParent() {
            return Optional.ofNullable(path.getParent()).map(LocalPath::new);
        }

        @Override
        public FileStore.Reader fileReader() {
            return new FileStore.Reader() {
                @Override
                public void consume(FileStore.InputStreamConsumer consumer) throws IOException {
                    try (InputStream in = openInputStream()) {
                        consumer.consume(in);
                    }
                }

                @Override
                public <T> T read(FileStore.InputStreamFunction<T> function) throws IOException {
                    try (InputStream in = openInputStream()) {
                        return function.apply(in);
                    }
                }

                @Override
                public InputStream openInputStream() throws IOException {
                    return Files.newInputStream(path);
                }
            };
        }

        @Override
        public DataSize getFileSize() throws IOException {
            return DataSize.ofBytes(Files.size(path));
        }

        @Override
        public boolean tryFileExists() {
            return Files.isRegularFile(path);
        }

        @Override
        public boolean tryDeleteFile() {
            try {
                return Files.deleteIfExists(path);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public void moveFile(FileStore.Path destination) throws IOException {
            Path target = target(destination);
            Files.createDirectories(target.getParent());
            Files.move(path, target, StandardCopyOption.REPLACE_EXISTING);
        }

        @Override
        public void copyFile(FileStore.Path destination) throws IOException {
            Path target = target(destination);
            Files.createDirectories(target.getParent());
            Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
        }

        private static Path target(FileStore.Path destination) throws IOException {
            if (destination instanceof LocalPath) {
                return ((LocalPath) destination).path;
            }
            throw new IOException("Not a path of the local file system: " + destination);
        }

        @Override
        public String toString() {
            return path.toString();
        }
    }
}
