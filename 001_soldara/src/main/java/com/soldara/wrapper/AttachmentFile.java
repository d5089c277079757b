/*
 * Abstraction over one attachment file, implemented by a local-disk wrapper and a file-store
 * wrapper. Callers can stream the content, copy or move it to another attachment file, query size
 * and existence, delete it and resolve children by name.
 */
package com.soldara.wrapper;

import java.io.IOException;
import java.io.InputStream;

public interface AttachmentFile {

    /**
     * Hands the stream to a callback instead of returning it; the local implementation closes the
     * stream after the callback returns.
     */
    void consumeInputStream(InputStreamConsumer inputStreamConsumer) throws IOException;

    <T> T readInputStream(InputStreamReader<T> inputStreamReader) throws IOException;

    InputStream openInputStream() throws IOException;

    /**
     * Implementations decide by the destination's concrete type how to transfer, and throw
     * NotImplementedException for types they do not handle.
     */
    void moveFile(AttachmentFile dest) throws IOException;

    void copyFile(AttachmentFile dest) throws IOException;

    long length();

    boolean exists();

    boolean delete();

    String getAbsolutePath();

    String getParentPath();

    /**
     * Resolves a child by name relative to this file, keeping the same kind of storage.
     */
    AttachmentFile file(String name);

    @Override
    String toString();

    @FunctionalInterface
    public interface InputStreamConsumer {
        void consume(InputStream inputStream) throws IOException;
    }

    @FunctionalInterface
    public interface InputStreamReader<T> {
        T read(InputStream inputStream) throws IOException;
    }
}
