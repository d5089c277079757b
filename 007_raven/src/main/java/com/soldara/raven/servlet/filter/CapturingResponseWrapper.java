package com.soldara.raven.servlet.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Sends the response on unchanged while keeping a copy of what was written, up to a limit.
 */
public class CapturingResponseWrapper extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream capture;
    private final int maxCaptureLength;
    private ServletOutputStream outputStream;
    private PrintWriter writer;

    public CapturingResponseWrapper(HttpServletResponse response, int initialBufferLength, int maxCaptureLength) {
        super(response);
        this.capture = new ByteArrayOutputStream(initialBufferLength);
        this.maxCaptureLength = maxCaptureLength;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Cached, so the writer and direct callers share one stream and one copy.
        if (outputStream == null) {
            outputStream = new CapturingOutputStream(super.getOutputStream());
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            String encoding = getCharacterEncoding();
            Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
            // The writer sits on the capturing stream, so text is captured once it is encoded.
            // Autoflush only acts on println, printf and format.
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charset), true);
        }
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        // Characters still held in the writer's encoder must reach the stream before the container
        // flushes.
        if (writer != null) {
            writer.flush();
        }
        super.flushBuffer();
    }

    /**
     * The bytes written so far, cut at the limit.
     */
    public byte[] getBytes() {
        // Without this flush, text that was written but not yet encoded would be missing from the
        // copy.
        if (writer != null) {
            writer.flush();
        }
        return capture.toByteArray();
    }

    private class CapturingOutputStream extends ServletOutputStream {

        private final ServletOutputStream delegate;

        CapturingOutputStream(ServletOutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(int b) throws IOException {
            // The client gets every byte first. The copy silently drops bytes past the limit and,
            // unlike the request wrapper, records no overflow.
            delegate.write(b);
            if (capture.size() < maxCaptureLength) {
                capture.write(b);
            }
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        @Override
        public boolean isReady() {
            return delegate.isReady();
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            delegate.setWriteListener(writeListener);
        }
    }
}
