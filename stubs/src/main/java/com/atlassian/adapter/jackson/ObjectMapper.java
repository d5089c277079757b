// Stand-in for the Atlassian Jackson adapter (com.atlassian.adapter.jackson).
package com.atlassian.adapter.jackson;

import java.io.IOException;

/**
 * Writes objects as JSON, through Jackson.
 */
public class ObjectMapper {

    private final com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();

    public String writeValueAsString(Object value) throws IOException {
        return mapper.writeValueAsString(value);
    }
}
