// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an input stream.
 */
public interface InputStreamConsumer<T> {
    T withInputStream(InputStream in) throws IOException;
}
