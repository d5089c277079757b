package com.soldara.raven.rest.internal.chart;

/**
 * A query parameter whose value names nothing that exists.
 */
public class InvalidParameterException extends Exception {

    /**
     * QueryParamParser puts the unmatched value in the message.
     */
    public InvalidParameterException(String message) {
        super(message);
    }
}
