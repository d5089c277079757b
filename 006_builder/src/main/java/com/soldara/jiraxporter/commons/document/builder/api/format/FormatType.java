package com.soldara.jiraxporter.commons.document.builder.api.format;

/**
 * The format of a generated document file.
 */
public enum FormatType {
    /**
     * Also holds template kinds such as DOTX and DOCM that OutputFormatType lacks.
     */
    DOCX, DOCM, DOTX, DOTM, PDF, SVG, PNG, ODT, RTF, XLSX, XLSM, CSV, XML, JSON, HTML, TXT
}
