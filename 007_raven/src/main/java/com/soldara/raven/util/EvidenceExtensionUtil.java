/*
 * Maps a MIME type to a file extension using Tika's default registry, with "application/mf4"
 * forced to ".mf4". An unparsable type name throws MimeTypeException.
 */
package com.soldara.raven.util;

import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

public class EvidenceExtensionUtil {

    private static final MimeTypes MIME = MimeTypes.getDefaultMimeTypes();

    public static String getEvidenceExtension(final String contentType) throws MimeTypeException {
        String evidenceExtension = MIME.forName(contentType).getExtension();
        if ("application/mf4".equals(contentType)) {
            evidenceExtension = ".mf4";
        }
        return evidenceExtension;
    }

}
