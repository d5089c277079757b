package com.soldara.raven.appmigration.export;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where a migration writes its files: one stream per key (label) of a migration.
 */
public interface ManifestStorage {

    /**
     * The caller closes the returned stream.
     */
    OutputStream openStream(String migrationId, String key) throws IOException;
}
