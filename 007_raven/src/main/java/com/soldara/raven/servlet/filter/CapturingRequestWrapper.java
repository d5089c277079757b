package com.soldara.raven.servlet.filter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Passes the request body on unchanged while keeping a copy of what was read, up to a limit, so
 * a filter can look at the body after the chain has handled the request.
 */
public class CapturingRequestWrapper extends HttpServletRequestWrapper {

    private final ByteArrayOutputStream capture;
    private final int maxCaptureLength;
    private boolean overflow;
    private ServletInputStream inputStream;
    private BufferedReader reader;

    public CapturingRequestWrapper(HttpServletRequest request, int initialBufferLength, int maxCaptureLength) {
        super(request);
        this.capture = new ByteArrayOutputStream(initialBufferLength);
        this.maxCaptureLength = maxCaptureLength;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Built once and reused, so repeated calls continue the same read and each byte is copied
        // only once.
        if (inputStream == null) {
            inputStream = new CapturingInputStream(super.getInputStream());
        }
        return inputStream;
    }

    @Override
    public BufferedReader getReader() throws IOException {
        if (reader == null) {
            // The reader wraps the capturing stream, so text read through it is also copied as raw
            // bytes. The charset is fixed at the first call.
            reader = new BufferedReader(new InputStreamReader(getInputStream(), charset()));
        }
        return reader;
    }

    /**
     * True when the body was longer than the limit, so the copy is cut short.
     */
    public boolean isOverflow() {
        return overflow;
    }

    /**
     * The part of the body read so far, in the request's encoding; fails when the encoding is not
     * supported.
     */
    public String getString() throws IOException {
        String encoding = getCharacterEncoding();
        // A copy cut at the limit can end inside a multi-byte character, which then decodes as a
        // replacement character.
        return capture.toString(encoding == null ? StandardCharsets.UTF_8.name() : encoding);
    }

    private Charset charset() {
        String encoding = getCharacterEncoding();
        return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

    private void keep(int b) {
        // With a limit of 4, a five-byte body keeps four bytes and sets overflow on the fifth. A
        // body of exactly four bytes never sets it.
        if (capture.size() < maxCaptureLength) {
            capture.write(b);
        } else {
            overflow = true;
        }
    }

    private class CapturingInputStream extends ServletInputStream {

        private final ServletInputStream delegate;

        CapturingInputStream(ServletInputStream delegate) {
            this.delegate = delegate;
        }

        /**
         * Only the single-byte read is overridden. InputStream's array reads loop over it, so
         * every byte still passes through keep.
         */
        @Override
        public int read() throws IOException {
            int b = delegate.read();
            // -1 marks the end of the stream and is not a byte, so it is never copied.
            if (b != -1) {
                keep(b);
            }
            return b;
        }

        @Override
        public boolean isFinished() {
            return delegate.isFinished();
        }

        @Override
        public boolean isReady() {
            return delegate.isReady();
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            delegate.setReadListener(readListener);
        }
    }
}
