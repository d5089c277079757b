/*
 * Thrown when the Basic-auth login request returns a non-200 status. QCConnection closes its
 * client first and does not retry.
 */
package com.soldara.raven.hpqcimport.exception;

public class InvalidLoginException extends ImportException
{
    public InvalidLoginException()
    {
    }

    public InvalidLoginException(String message)
    {
        super(message);
    }

    public InvalidLoginException(Throwable cause)
    {
        super(cause);
    }

    public InvalidLoginException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
