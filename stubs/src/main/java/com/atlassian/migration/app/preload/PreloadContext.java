// Stand-in for the Atlassian app migration API (com.atlassian.migration).
package com.atlassian.migration.app.preload;

/**
 * The context in which a migration preloads the data of an app.
 */
public interface PreloadContext {
}
