/*
 * Groups a sequential stream into consecutive lists of a fixed size, with a shorter final list for
 * any elements left over.
 */
package com.soldara.raven.util.spliterators;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class StreamUtils {

   private StreamUtils() {}

   public static <T> Stream<List<T>> partition(Stream<T> stream, int size) {
      // A one-slot list holds the current chunk so the lambdas can replace it. This shared state
      // makes each returned stream single-use. A negative size fails in the ArrayList constructor,
      // and a size of 0 never matches, so all elements end up in the final list.
      List<List<T>> chunks = new ArrayList<>();
      chunks.add(new ArrayList<>(size));
      return Stream.concat(stream.sequential()
                                 .map(o -> {
                                    chunks.get(0).add(o);
                                    if (chunks.get(0).size() == size) {
                                       // set returns the full chunk it replaces, and that chunk is
                                       // emitted, while other elements map to null and are
                                       // filtered out. For example, with size 2, the elements a,
                                       // b, c give [a,b] from the map step and then [c] from the
                                       // trailing generate step.
                                       return chunks.set(0, new ArrayList<>(size));
                                    }
                                    return null;
                                 }),
                           Stream.generate(() -> chunks.get(0).isEmpty() ? null : chunks.get(0))
                                 .limit(1))
                   .filter(Objects::nonNull);
   }
}
