package com.soldara.jiraxporter.commons.document.builder.api.format;

import java.util.Locale;

/**
 * Template formats. The export type tells which engine builds them: 0 words, 1 cells, 2 text.
 */
public enum InputFormatType {
    DOCX("docx", 0), DOCM("docm", 0), DOTX("dotx", 0), DOTM("dotm", 0), RTF("rtf", 0), ODT("odt", 0),
    XLSX("xlsx", 1), XLSM("xlsm", 1), CSV("csv", 2), TXT("txt", 2);

    private final String extension;
    /**
     * Only 0, 1 or 2, as the class comment lists; a new format needs one of them.
     */
    private final int exportType;

    InputFormatType(String extension, int exportType) {
        this.extension = extension;
        this.exportType = exportType;
    }

    public String getName() {
        return name();
    }

    public String getExtension() {
        return extension;
    }

    public int getExportType() {
        return exportType;
    }

    /**
     * Finds the format of a file extension or format name, ignoring case.
     */
    public static InputFormatType value(String extension) {
        // Trims and upper-cases in English, so "docx " finds DOCX in any locale; unknown names
        // throw IllegalArgumentException.
        return valueOf(extension.trim().toUpperCase(Locale.ENGLISH));
    }
}
