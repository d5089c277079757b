// Stand-in for the Atlassian REST plug-in API (com.atlassian.plugins.rest.common).
package com.atlassian.plugins.rest.common.multipart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * One part of a multipart form request.
 */
public interface FilePart {

    String getName();

    String getContentType();

    String getValue();

    InputStream getInputStream() throws IOException;

    void write(File file) throws IOException;
}
