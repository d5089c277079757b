/*
 * Reads serialized objects from an ObjectInputStream one at a time and passes each to the stream's
 * consumer. Reading stops at end of file or at a null record.
 */
package com.soldara.raven.util.spliterators;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Spliterator;
import java.util.function.Consumer;

public class ObjectFileSpliterator<T> implements Spliterator<T> {

   private final ObjectInputStream objectInput;

   public ObjectFileSpliterator(ObjectInputStream objectInput) {
      this.objectInput = objectInput;
   }

   @Override
   public int characteristics() {
      return NONNULL | IMMUTABLE;
   }

   @Override
   public long estimateSize() {
      // Long.MAX_VALUE is the Spliterator convention for a size that is unknown.
      return Long.MAX_VALUE;
   }

   @Override
   public boolean tryAdvance(Consumer<? super T> consumer) {
      try {
         T object = (T) objectInput.readObject();

         // A serialized null counts as end of data, so any records written after it are never
         // read.
         if (object == null) {
            return false;
         } else {
            consumer.accept(object);
            return true;
         }
      } catch (IOException e) {
         // EOFException is the normal end of the file, while any other I/O error is rethrown
         // unchecked.
         if (e instanceof EOFException) {
            return false;
         } else {
            throw new ObjectFileProcessingException(e);
         }
      } catch (ClassNotFoundException e) {
         throw new ObjectFileProcessingException(e);
      }
   }

   @Override
   public Spliterator<T> trySplit() {
      // Returns null so the input is never split, and the stream stays sequential.
      return null;
   }

}
