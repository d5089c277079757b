/*
 * Adapts a file-store path to AttachmentFile, so attachments held in a FileStore can be read,
 * copied, moved, sized, deleted and navigated like local files. Reads go through the path's file
 * reader. Copy and move first turn the destination into a FileStore.Path via pickDestiny and let
 * the store do the transfer. A failed size lookup is logged and reported as zero rather than
 * thrown.
 */
package com.soldara.wrapper;

import com.atlassian.dc.filestore.api.FileStore;
import com.atlassian.dc.filestore.api.compat.FilesystemPath;
import com.atlassian.dc.filestore.impl.filesystem.FilesystemFileStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HybridFileAttachment implements AttachmentFile {
    private static final Logger logger = LoggerFactory.getLogger(HybridFileAttachment.class);

    private final FileStore.Path fileStore;

    public HybridFileAttachment(FileStore.Path fileStore) {
        // Rejects null at construction, so every method can use the path without checks.
        this.fileStore = Objects.requireNonNull(fileStore);
    }

    public FileStore.Path getFileStore() {
        return fileStore;
    }

    @Override
    public void consumeInputStream(InputStreamConsumer inputStreamConsumer) throws IOException {
        // Method references adapt this interface's callback to the file reader's own callback
        // type; the reader opens the stream.
        fileStore.fileReader().consume(inputStreamConsumer::consume);
    }

    @Override
    public <T> T readInputStream(InputStreamReader<T> inputStreamReader) throws IOException {
        return fileStore.fileReader().read(inputStreamReader::read);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // The caller owns the returned stream and must close it.
        return fileStore.fileReader().openInputStream();
    }

    @Override
    public void moveFile(AttachmentFile dest) throws IOException {
        final FileStore.Path dstFs = pickDestiny(dest);

        fileStore.moveFile(dstFs);
    }

    @Override
    public void copyFile(AttachmentFile dest) throws IOException {
        final FileStore.Path dstFs = pickDestiny(dest);

        fileStore.copyFile(dstFs);
    }

    /**
     * Local destinations are wrapped as filesystem-backed store paths, so a single store-level
     * copy or move covers both destination kinds; any other AttachmentFile type throws
     * NotImplementedException.
     */
    private FileStore.Path pickDestiny(AttachmentFile dest) {
        final FileStore.Path dstFs;
        if (dest instanceof LocalFileAttachment) {
            final File file = ((LocalFileAttachment) dest).getFile();

            dstFs = FilesystemFileStore.forFile(file);
        } else if (dest instanceof HybridFileAttachment) {
            dstFs = ((HybridFileAttachment) dest).getFileStore();
        } else {
            throw new NotImplementedException("[HybridFileAttachment] Attachment file type not implemented");
        }
        return dstFs;
    }


    @Override
    public String toString() {
        return fileStore.toString();
    }

    @Override
    public long length() {
        try {
            // An IOException here yields 0, so callers cannot tell a failed lookup from an empty
            // file.
            return fileStore.getFileSize().getBytes();
        } catch (IOException e) {
            logger.error("Could not get file size", e);

            return 0L;
        }
    }

    @Override
    public boolean exists() {
        return fileStore.tryFileExists();
    }

    @Override
    public boolean delete() {
        return fileStore.tryDeleteFile();
    }

    @Override
    public String getAbsolutePath() {
        // Filesystem-backed paths print as their full path; other stores report their path name
        // instead.
        if (fileStore instanceof FilesystemPath) {
            return fileStore.toString();
        } else {
            return fileStore.getPathName();
        }
    }

    @Override
    public String getParentPath() {
        if (fileStore instanceof FilesystemPath) {
            // A filesystem path with no parent gives an empty string.
            return fileStore.getParent()
                    .map(Objects::toString)
                    .orElse("");
        }

        // For other stores the parent is derived textually by removing separator plus leaf name;
        // e.g. with '/' as separator, "att/PRJ/file.bin" with leaf "file.bin" gives "att/PRJ".
        if (fileStore.getLeafName().isPresent()) {
            final String leafName = fileStore.getLeafName().get();
            return fileStore.getPathName().replace(File.separatorChar + leafName, "");
        }

        // Without a leaf name the whole path name is returned as the parent.
        return fileStore.getPathName();
    }

    @Override
    public AttachmentFile file(String childPath) {
        // Resolves the child relative to this path, so navigation stays within the same store.
        return new HybridFileAttachment(fileStore.path(childPath));
    }
}
