// Stand-in for the Atlassian core utilities (com.atlassian.core.util).
package com.atlassian.core.util;

import java.text.DecimalFormat;

public final class FileSize {

    private static final long KB = 1024;
    private static final long MB = KB * 1024;

    private FileSize() {
    }

    /** Writes a size in bytes for reading, e.g. "512 bytes", "3 kB" or "1.5 MB". */
    public static String format(long size) {
        if (size < KB) {
            return size + " bytes";
        }
        if (size < MB) {
            return Math.round((double) size / KB) + " kB";
        }
        return new DecimalFormat("0.##").format((double) size / MB) + " MB";
    }
}
