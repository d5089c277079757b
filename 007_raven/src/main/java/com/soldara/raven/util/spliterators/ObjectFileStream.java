/*
 * Writes each element of a stream to a file as a Java-serialized object, and reads such a file
 * back as a lazy stream. toFile consumes the whole stream and closes the file when it finishes.
 * from opens the file at once and reads objects only as the stream pulls them. The file stays open
 * until the returned stream is closed, for example with try-with-resources.
 */
package com.soldara.raven.util.spliterators;

import com.soldara.raven.util.exceptions.UncheckRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class ObjectFileStream {

   private ObjectFileStream() {}

   public static final <T> void toFile(Stream<T> stream, String filename) {
      try (FileOutputStream fileOut = new FileOutputStream(new File(filename));
           ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {
         // Every element must be Serializable. A write failure is wrapped here and then wrapped a
         // second time by the outer catch.
         stream.forEach(o -> {
            try {
               objectOut.writeObject(o);
            } catch (Exception e) {
               throw new ObjectFileProcessingException(e);
            }
         });
      } catch (Exception e) {
         throw new ObjectFileProcessingException(e);
      }
   }

   public static final <T> Stream<T> from(String filename) {
      try {
         FileInputStream fileIn = new FileInputStream(new File(filename));
         // The ObjectInputStream constructor reads the stream header, so an empty file or a file
         // that is not serialized fails here, not during iteration.
         ObjectInputStream objectIn = new ObjectInputStream(fileIn);
         Stream<T> stream = StreamSupport.stream(new ObjectFileSpliterator<T>(objectIn), false)
                                                     .onClose(UncheckRunnable.unchecked(() -> {
                                                        objectIn.close();
                                                        fileIn.close();
                                                     }));
         return stream;
      } catch (IOException e) {
         throw new ObjectFileProcessingException(e);
      }
   }

}
