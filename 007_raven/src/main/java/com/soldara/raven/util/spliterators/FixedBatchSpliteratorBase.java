package com.soldara.raven.util.spliterators;

import java.util.Spliterators;

/**
 * Base class for Spliterator creator dealing with fixed batch sizes.
 * Batch size shall adhere and be valid to the underlying solution used
 * to fetch the data.
 * Several techniques can be used to define spliterators: directly,
 * convert iterators, extend abstractlist methods and all of them included
 * the used of this abstract class to store the batch information size.
 *
 * @param <T> Type of elements to be returned.
 */
public abstract class FixedBatchSpliteratorBase<T> extends Spliterators.AbstractSpliterator<T> {

  private final int batchSize;

  /**
   * Creates a spliterator reporting the given estimated size and
   * additional characteristics.
   *
   * @param additionalCharacteristics     Additional characteristics of this spliterator.
   * @param batchSize                Default batchSize for Spliterator.
   * @param est                           The estimated size of this spliterator if known, otherwise
   *                                      {@code Long.MAX_VALUE}.
   */
  public FixedBatchSpliteratorBase(int additionalCharacteristics, int batchSize, long est) {
    // The estimate goes to AbstractSpliterator, which, when the stream splits, only hands off
    // array-sized prefixes, so batchSize does not govern splitting.
    super(est, additionalCharacteristics);
    this.batchSize = batchSize;
  }

  public FixedBatchSpliteratorBase(int additionalCharacteristics, int batchSize) {
    this(additionalCharacteristics, batchSize, Long.MAX_VALUE);
  }
  /**
   * Fetch the created batch size associated to the spliterator.
   * @return  Batch size value of spliterator.
   */
  public int getBatchSize() {
    // Subclasses use this as both the page size they fetch and the index at which a chunk wraps.
    // It must equal the size of a full page, or rows are skipped or repeated.
    return batchSize;
  }

  /**
   * Action to be executed after {@code tryAdvance} returns false, i.e.:
   * Once the spliterator gets to the end of stream (EOF).
   * <p>
   * EX: close connections or any other environmental input streams. 
   */
  public abstract void streamEnded();
}
