package com.soldara.raven.appmigration.export;

import com.soldara.raven.util.XrayCloudMigrationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files into a local archive and hands each archive to the category export once it reaches
 * the label size, and the last one when closed.
 */
public class ZipArchive implements AutoCloseable {

    private final CategoryExport export;
    private final File file;
    private ZipOutputStream zip;
    private boolean hasEntries;

    private ZipArchive(CategoryExport export, File file) throws IOException {
        this.export = export;
        this.file = file;
        openLocal();
    }

    public static ZipArchive open(CategoryExport export, String path) throws IOException {
        return new ZipArchive(export, new File(path));
    }

    public void addFile(File source, String entryName) throws IOException {
        zip.putNextEntry(new ZipEntry(entryName));
        Files.copy(source.toPath(), zip);
        zip.closeEntry();
        hasEntries = true;
        // Flushed so that file.length() counts the finished entry.
        zip.flush();
        // Checked only after a whole entry. A part can therefore exceed the label size by up to
        // one entry, and a single oversized file gets a part of its own.
        if (file.length() >= XrayCloudMigrationUtil.getLabelSizeInBytes()) {
            upload();
            // Reopening the same path truncates it, so the next part starts empty.
            openLocal();
        }
    }

    @Override
    public void close() throws IOException {
        // No entries means nothing was added since the last upload, so no empty part is sent.
        if (hasEntries) {
            upload();
        } else {
            zip.close();
        }
        // Not reached when an upload throws, which leaves the local file in place.
        Files.deleteIfExists(file.toPath());
    }

    private void openLocal() throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        zip = new ZipOutputStream(new FileOutputStream(file));
        hasEntries = false;
    }

    private void upload() throws IOException {
        // Closing first writes the zip's central directory, so the copied part is a complete
        // archive.
        zip.close();
        try (OutputStream out = export.openPart()) {
            Files.copy(file.toPath(), out);
        }
    }
}
