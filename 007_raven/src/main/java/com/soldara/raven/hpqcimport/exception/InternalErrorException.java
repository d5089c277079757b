/*
 * Thrown by QCConnection when a request gets a status other than 200. The message starts with that
 * code, e.g. "500 : Failed to execute http request."
 */
package com.soldara.raven.hpqcimport.exception;

/**
 * Internal error in HP QC/ALM that was not expected
 */
public class InternalErrorException extends ImportException
{
    public InternalErrorException()
    {
    }

    public InternalErrorException(String message)
    {
        super(message);
    }

    public InternalErrorException(Throwable cause)
    {
        super(cause);
    }

    public InternalErrorException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
