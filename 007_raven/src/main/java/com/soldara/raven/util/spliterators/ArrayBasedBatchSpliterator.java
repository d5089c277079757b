package com.soldara.raven.util.spliterators;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Abstraction to handle array chunks of data, expected to be used by 
 * Spliterator internal classes.
 * <p>
 *     In order to be used, it's required to implement the following methods:
 *     <ul>
 *         <li> getNextChunk(): This method must return an array of T.
 *         How this array is processed shall be defined as implementation in 
 *         the following methods above.
 *         </li>
 *         <li>
 *             streamEnded(): Method to be called after the stream ends.
 *         </li>
 *     </ul>
 * </p>
 * <p>
 *     This class already implements a non-breakable batched tryAdvance and 
 *     forEachRemaining methods, meaning the stream shall be finished without 
 *     processing interruptions.
 * </p>
 * @param <T>  Class type to be used by the Spliterator.
 */
public abstract class ArrayBasedBatchSpliterator<T> extends FixedBatchSpliteratorBase<T> {

    /**
     * Starts at -1 so the first getNextRow increment gives 0 and loads the first chunk.
     */
    protected final AtomicInteger nextRow = new AtomicInteger(-1);
    protected final AtomicInteger nextChunkIdx = new AtomicInteger(0);
    protected final AtomicReference<T[]> chunk = new AtomicReference<>();

    public ArrayBasedBatchSpliterator(int characteristics, int batchSize, long est) {
        super(characteristics, batchSize, est);
    }

    public ArrayBasedBatchSpliterator(int characteristics, int batchSize) {
        this(characteristics, batchSize, Long.MAX_VALUE);
    }

    /**
     * If a remaining element exists, performs the given action on it and
     * returns <code>true</code> or triggers the stream end action (
     * {@code streamEnded()} return <code>false</code> otherwise. If this
     * Spliterator is ordered the action is performed on
     * the next element in encounter order.  Exceptions thrown by the action
     * are relayed to the caller.
     * <p>
     * How the Spliterator fetchs elements from the stream must be define
     * on the abstract method {@code getNextChunk()}, called internally.
     *
     * @param action The action
     * @return <code>false</code> if no remaining elements existed
     * upon entry to this method, else <code>true</code>.
     * @throws NullPointerException if the specified action is null
     */
    @Override
    public boolean tryAdvance(Consumer<? super T> action) {
        if (action == null)
            throw new NullPointerException();

        try {
            T next = getNextRow();
            // Triggers End Action if Stream.end() is reached.
            if (next == null) {
                streamEnded();
                return false;
            }
            action.accept(next);
            return true;
        } catch (RuntimeException e) {
            throw e;  // Don't wrap runtime exceptions
        } catch (Exception e) {
            throw new ChunkProcessingException(e);
        }
    }

    /**
     * Method to be triggered at {@code tryAdvance} when stream ends.
     */
    @Override
    public void streamEnded() { }

    /**
     * Since we can't use locking mechanisms on the query to perform lazy data recovery, a good compromise
     * solution is to make the add / set operations done on the iteration sequential by using synchronized
     * reinforced locks as above. Although slower, this prevents us from having an ordered lock on the query, 
     * resulting in possible row mismatches on different iteration executions.
     * </p>
     * <p>
     * Unit testing the stream sequentiality is still necessary to guarantee it's strength.
     * </p>
     * <p>
     * On TODO: if multi-threaded is required, consider implementing some form after limit/offset by second filtering
     * on another query (e.g: filtering some part of one query is the opposite of filtering another part of it)
     * storing the missing data on each spliterator and recover it using a different query when needed.
     * </p>
     *
     * @return an element.
     */
    private synchronized T getNextRow() {
        // Row 0 triggers the first fetch. Later fetches happen only when the index within the
        // chunk wraps.
        if (nextRow.incrementAndGet() == 0) {
            chunk.set(getNextChunk());
            nextChunkIdx.set(0);
        } else {
            // try and 'partially reset' the chunkIdx and set the chunk var to the next values
            if (nextChunkIdx.compareAndSet(getBatchSize() - 1, 0)) {
                // no need to increase the chunks offset, since the nextRow var does it for us
                chunk.set(getNextChunk());
                // if partialReset fails, increase the idx by 1
            } else {
                nextChunkIdx.incrementAndGet();
            }
        }

        // An index past the end of the current chunk means there is no more data.
        T[] workingChunk = chunk.get();
        int requiredIdx = nextChunkIdx.get();

        // A short or empty chunk ends the stream. The same happens when a full last page is
        // followed by an empty fetch.
        if (workingChunk.length <= requiredIdx) {
            return null;
        }

        return workingChunk[requiredIdx];
    }

    /**
     * Retrieves next subset of elements to be processed as an array.
     * @return Array of Elements.
     */
    abstract T[] getNextChunk();

    /**
     * Performs the given action for each remaining element. If the Spliterator
     * is ordered the action is performed for each successive element by
     * incrementing the internal nextRow variable.
     * <p>
     * Exceptions thrown by the action are relayed to the caller.
     *
     * @param action The action
     * @throws NullPointerException if the specified action is null
     */
    @Override
    public void forEachRemaining(Consumer<? super T> action) {
        if (action == null)
            throw new NullPointerException();
        try {
            T t;
            // Stops at the first null, so streamEnded is not called here, unlike in tryAdvance.
            while((t = getNextRow()) != null)
                action.accept(t);
        } catch (RuntimeException e) {
            throw e;  // Don't wrap runtime exceptions
        } catch (Exception e) {
            throw new ChunkProcessingException(e);
        }
    }
}
