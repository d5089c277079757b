package com.soldara.raven.service.impl.document.generator;

import java.util.Locale;

/**
 * The naming rule of stored generated documents: the export process id with the output format,
 * lower-cased, as extension, the way the exports store them.
 */
public final class DocumentServiceImpl {

    private DocumentServiceImpl() {
    }

    /**
     * For example process "abc" and output format "PDF" give "abc.pdf".
     */
    public static String documentFileName(String processId, String outputFormat) {
        // The extension is lower-cased with the server's default locale. A null output format
        // throws NullPointerException.
        return processId + "." + outputFormat.toLowerCase(Locale.getDefault());
    }
}
