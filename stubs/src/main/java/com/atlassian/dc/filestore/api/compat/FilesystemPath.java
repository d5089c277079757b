// Stand-in for the Atlassian Data Center file store API (com.atlassian.dc.filestore).
package com.atlassian.dc.filestore.api.compat;

import com.atlassian.dc.filestore.api.FileStore;

/**
 * A path of a store on the local file system; its string form is the absolute file path.
 */
public interface FilesystemPath extends FileStore.Path {
}
