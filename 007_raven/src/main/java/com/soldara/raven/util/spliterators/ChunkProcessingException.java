package com.soldara.raven.util.spliterators;

/**
 * Exception for occurrences of problems on ArrayBasedBatchSpliterator.getNextChunk()
 * on subclasses of this object invocations when using the method
 * {@link ArrayBasedBatchSpliterator#tryAdvance(Consumer)}.
 */
public class ChunkProcessingException extends RuntimeException {
    /**
     * Wraps checked failures raised while fetching or consuming chunks, so the failure passes
     * through stream APIs unchecked.
     */
    public ChunkProcessingException(Throwable cause) {
        super(cause);
    }
}
