/*
 * Adapts a java.io.File to AttachmentFile. The callback read methods open a FileInputStream around
 * the callback and close it afterwards. Copy and move to another local file use File and
 * commons-io operations, while a file-store destination wraps this file as a filesystem store path
 * and lets the store do the work. Any other destination type throws NotImplementedException.
 */
package com.soldara.wrapper;

import com.atlassian.dc.filestore.api.FileStore;
import com.atlassian.dc.filestore.api.compat.FilesystemPath;
import com.atlassian.dc.filestore.impl.filesystem.FilesystemFileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFileAttachment implements AttachmentFile {
    private static final Logger logger = LoggerFactory.getLogger(LocalFileAttachment.class);
    private final File file;

    public LocalFileAttachment(File file) {
        // Rejects null at construction, so every method can use the file directly.
        this.file = Objects.requireNonNull(file);
    }

    public File getFile() {
        return file;
    }

    @Override
    public void consumeInputStream(InputStreamConsumer inputStreamConsumer) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            inputStreamConsumer.consume(fis);
        }
    }

    @Override
    public <T> T readInputStream(InputStreamReader<T> inputStreamReader) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            return inputStreamReader.read(fis);
        }
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // Unlike the callback methods, the caller must close this stream.
        return Files.newInputStream(file.toPath());
    }

    @Override
    public void moveFile(AttachmentFile dest) throws IOException {
        if (dest instanceof LocalFileAttachment) {
            final File destFile = ((LocalFileAttachment) dest).getFile();
            // renameTo returns false instead of throwing, for example when moving across file
            // systems.
            final boolean renameSucceeded = file.renameTo(destFile);
            if (!renameSucceeded) {
                // Falls back to copy then delete; if the source cannot be deleted, an IOException
                // is raised after logging, and the copy stays at the destination.
                FileUtils.copyFile(file, destFile);
                if (!file.delete()) {
                    logger.error("Could not delete attachment file '{}'", file.getAbsolutePath());
                    throw new IOException("Could not delete attachment file '" + file.getAbsolutePath() + "'");
                }
            }
        } else if (dest instanceof HybridFileAttachment) {
            final FileStore.Path destFile = ((HybridFileAttachment) dest).getFileStore();
            // Wraps this file as a filesystem store path so the store performs the move into the
            // destination path.
            final FilesystemPath srcFile = FilesystemFileStore.forFile(file);

            srcFile.moveFile(destFile);
        } else {
            throw new NotImplementedException("[LocalFileAttachment] Attachment file type not implemented");
        }
    }

    @Override
    public void copyFile(AttachmentFile dest) throws IOException {
        if (dest instanceof LocalFileAttachment) {
            final File destFile = ((LocalFileAttachment) dest).getFile();

            // FileUtils.copyFile creates missing parent directories and overwrites an existing
            // destination.
            FileUtils.copyFile(file, destFile);
        } else if (dest instanceof HybridFileAttachment) {
            final FileStore.Path destFile = ((HybridFileAttachment) dest).getFileStore();
            // Same wrapping as in moveFile, so the store copies into the destination path.
            final FilesystemPath srcFile = FilesystemFileStore.forFile(file);

            srcFile.copyFile(destFile);
        } else {
            throw new NotImplementedException("[LocalFileAttachment] Attachment file type not implemented");
        }
    }

    @Override
    public String toString() {
        return file.getAbsolutePath();
    }

    @Override
    public long length() {
        // File.length gives 0 for a missing file, matching the value the hybrid wrapper uses on
        // failure.
        return file.length();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean delete() {
        return file.delete();
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public String getParentPath() {
        // Returns null when the path has no parent, unlike the hybrid wrapper, which returns an
        // empty string for filesystem paths.
        return file.getParent();
    }

    @Override
    public AttachmentFile file(String childPath) {
        // Resolves the child against this file as a directory; the child need not exist yet.
        return new LocalFileAttachment(new File(file, childPath));
    }
}
