package com.soldara.raven.appmigration.export;

import com.soldara.raven.appmigration.ManifestSession;

import java.io.Closeable;
import java.io.OutputStream;
import java.io.IOException;

/**
 * The labelled parts of one export category (for example the attachments) of a migration: each part
 * is written under "CATEGORY_index" and counted as a label of the category.
 */
public class CategoryExport implements Closeable {

    private final ManifestStorage storage;
    private final String migrationId;
    private final String category;
    private final ManifestSession manifestSession;
    private int parts;

    public CategoryExport(ManifestStorage storage, String migrationId, String category, ManifestSession manifestSession) {
        this.storage = storage;
        this.migrationId = migrationId;
        this.category = category;
        this.manifestSession = manifestSession;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Opens the stream of the next part.
     */
    public OutputStream openPart() throws IOException {
        // The name uses the counter before it is incremented, so category "ATTACHMENTS" gives
        // "ATTACHMENTS_0", then "ATTACHMENTS_1".
        OutputStream out = storage.openStream(migrationId, category + "_" + parts);
        // This runs only after openStream returns. If opening throws, the count and label stay
        // unchanged and the next call reuses the same name.
        parts++;
        // The label is added once per part, so three parts add the category label three times.
        manifestSession.addLabel(category);
        return out;
    }

    @Override
    public void close() {
        // Nothing to release: every part stream is closed by its writer.
    }
}
