/*
 * Unchecked exception that the object-file stream code uses to wrap failures while reading or
 * writing serialized objects.
 */
package com.soldara.raven.util.spliterators;

public class ObjectFileProcessingException extends RuntimeException {

   public ObjectFileProcessingException(Throwable e) {
      super(e);
   }

}
