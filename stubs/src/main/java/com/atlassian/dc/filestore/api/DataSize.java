// Stand-in for the Atlassian Data Center file store API (com.atlassian.dc.filestore).
package com.atlassian.dc.filestore.api;

/**
 * A size of data.
 */
public final class DataSize {

    private final long bytes;

    private DataSize(long bytes) {
        this.bytes = bytes;
    }

    public static DataSize ofBytes(long bytes) {
        return new DataSize(bytes);
    }

    public long getBytes() {
        return bytes;
    }
}
