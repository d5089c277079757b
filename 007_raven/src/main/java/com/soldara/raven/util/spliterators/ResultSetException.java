/*
 * Unchecked exception that carries another throwable as its cause.
 */
package com.soldara.raven.util.spliterators;

public class ResultSetException extends RuntimeException {

   public ResultSetException(Throwable e) {
      super(e);
   }

}
