/*
 * Declares the contract for supplying a stream of app-data details to migration, given a preload
 * context.
 */
package com.soldara.raven.appmigration;

import com.atlassian.migration.app.AppDataDetails;
import com.atlassian.migration.app.preload.PreloadContext;
import com.soldara.raven.RavenComponent;

import java.util.stream.Stream;

@RavenComponent
public interface PreLoadMigrationData {
    Stream<AppDataDetails> loadMigrationData(PreloadContext preloadContext);
}
