/*
 * Thrown when the HTTP client cannot be built or when every connection attempt fails with an
 * IOException.
 */
package com.soldara.raven.hpqcimport.exception;

public class HttpConnectionException extends ImportException
{
    public HttpConnectionException()
    {
    }

    public HttpConnectionException(String message)
    {
        super(message);
    }

    public HttpConnectionException(Throwable cause)
    {
        super(cause);
    }

    public HttpConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
