package com.soldara.wrapper.api.lucene;

/**
 * Thrown when a text search value cannot be parsed into a Lucene query.
 */
public class RavenLuceneParseException extends Exception {

    /**
     * Keep the cause; it carries the parser's own error.
     */
    public RavenLuceneParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
