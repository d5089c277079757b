package com.soldara.raven.appmigration.export;

import com.atlassian.jira.config.util.JiraHome;
import com.soldara.raven.util.XrayCloudMigrationUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the files of a migration in the host's home directory, under the migration's own folder (the one
 * the migration services use for their temporary files): one file per key, named after the key. Opening a
 * key again replaces its file, so a retried write leaves only the last attempt.
 */
public class FileManifestStorage implements ManifestStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileManifestStorage.class);

    private final JiraHome jiraHome;

    public FileManifestStorage(JiraHome jiraHome) {
        this.jiraHome = jiraHome;
    }

    @Override
    public OutputStream openStream(String migrationId, String key) throws IOException {
        Path migrationDir = getMigrationDirectory(migrationId);
        // The key is checked before any directory is created, so a refused key leaves nothing
        // behind on disk.
        Path file = resolveInside(migrationDir, key, "key");
        // CREATE makes only the file itself, so the folders must exist before the stream is
        // opened.
        Files.createDirectories(migrationDir);
        LOGGER.debug("Opening migration file {} of migration {}", key, migrationId);
        // An existing file of the key is truncated, not appended to. The caller owns and closes
        // the returned stream.
        return new BufferedOutputStream(Files.newOutputStream(file, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE));
    }

    private Path getMigrationDirectory(String migrationId) throws IOException {
        // Made absolute and normalized so the prefix checks in resolveInside compare paths of the
        // same form.
        Path migrationsRoot = Paths.get(jiraHome.getHomePath() + XrayCloudMigrationUtil.XRAY_TMP_DIR).toAbsolutePath().normalize();
        return resolveInside(migrationsRoot, migrationId, "migration id");
    }

    /**
     * The child of the directory with that name; a blank name, or one that leads out of the directory, is refused.
     */
    private static Path resolveInside(Path directory, String name, String what) throws IOException {
        if (StringUtils.isBlank(name)) {
            throw new IOException("The " + what + " of a migration file is empty");
        }
        Path child = directory.resolve(name).normalize();
        // Only a direct child passes. "a/b" and ".." are refused, and "." normalizes to the
        // directory itself and is refused. "a/../b" normalizes to "b" and is accepted.
        if (!child.startsWith(directory) || child.equals(directory) || !child.getParent().equals(directory)) {
            throw new IOException("Invalid " + what + " of a migration file: " + name);
        }
        return child;
    }
}
