/*
 * Common base of the import failures. Its constructors pass the message and cause unchanged to
 * RavenException.
 */
package com.soldara.raven.hpqcimport.exception;

import com.soldara.raven.RavenException;

public class ImportException extends RavenException
{
    public ImportException()
    {
    }

    public ImportException(String message)
    {
        super(message);
    }

    public ImportException(Throwable cause)
    {
        super(cause);
    }

    public ImportException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
