/*
 * Exposes the rows of a JDBC ResultSet as stream elements. Each advance moves the cursor with
 * next() and gives the consumer the same ResultSet object, now on the new row. Since every element
 * is that one shared cursor, a consumer must read the columns it needs before the next advance and
 * must not keep the element. SQL failures become ChunkProcessingException, and runtime exceptions
 * pass through unchanged.
 */
package com.soldara.raven.util.spliterators;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Spliterator;
import java.util.function.Consumer;

/**
 * A {@link Spliterator} who wraps a {@link ResultSet} allowing using {@link java.util.stream.Stream} for processing the
 * {@link ResultSet} contents. By default batches have a 100 elements.
 *
 */

public class ResultSetBatchSpliterator extends FixedBatchSpliteratorBase<ResultSet> {

   /**
    * Default batch size that the one-argument constructor passes to the base class.
    */
   private static final int BATCH_SIZE = 100;

   private ResultSet resultSet;

   ResultSetBatchSpliterator(ResultSet resultSet, int batchSize) {
      super(Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.ORDERED, batchSize);

      if (resultSet == null) {
         throw new NullPointerException("Resultset is null");
      }
      this.resultSet = resultSet;
   }

   public ResultSetBatchSpliterator(ResultSet set) {
      this(set, BATCH_SIZE);
   }

   /**
    * Returns the cursor itself after moving it forward, not a snapshot of the row.
    */
   private ResultSet getNextRow() throws SQLException {
      // no more rows: signal the end of the stream
      if (!resultSet.next()) {
         return null;
      }
      return resultSet;
   }

   @Override
   public boolean tryAdvance(Consumer<? super ResultSet> consumer) {
      if (consumer == null) {
         throw new NullPointerException();
      }
      try {
         ResultSet nextRow = getNextRow();
         if (nextRow == null) {
            return false;
         }
         consumer.accept(nextRow);
         return true;
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new ChunkProcessingException(e);
      }
   }

   @Override
   public void forEachRemaining(Consumer<? super ResultSet> consumer) {
      if (consumer == null) {
         throw new NullPointerException();
      }
      try {
         ResultSet nextRow;
         // A single loop drains the cursor instead of calling tryAdvance once for each row.
         while ((nextRow = getNextRow()) != null) {
            consumer.accept(nextRow);
         }
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new ChunkProcessingException(e);
      }
   }

   @Override
   public void streamEnded() {}
}
