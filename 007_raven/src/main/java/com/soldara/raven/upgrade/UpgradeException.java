package com.soldara.raven.upgrade;

/**
 * An upgrade of Raven's data that failed.
 */
public class UpgradeException extends Exception
{
    /**
     * Keeps the failure's cause for logs and callers.
     */
    public UpgradeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
