// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LimitedOutputStream extends FilterOutputStream {
    private final long maxLength;
    private long currentLength;

    public LimitedOutputStream(OutputStream out, long maxLength) {
        super(out);
        this.maxLength = maxLength;
    }

    public long getCurrentLength() {
        return currentLength;
    }

    @Override
    public void write(int b) throws IOException {
        check(1);
        out.write(b);
        currentLength++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        check(len);
        out.write(b, off, len);
        currentLength += len;
    }

    private void check(long length) throws TooBigIOException {
        if (currentLength + length > maxLength) {
            throw new TooBigIOException(currentLength + length, maxLength);
        }
    }

    public static class TooBigIOException extends IOException {
        private final long nextSize;
        private final long maxSize;

        public TooBigIOException(long nextSize, long maxSize) {
            super("Size " + nextSize + " exceeds the limit of " + maxSize);
            this.nextSize = nextSize;
            this.maxSize = maxSize;
        }

        public long getNextSize() {
            return nextSize;
        }

        public long getMaxSize() {
            return maxSize;
        }
    }
}
