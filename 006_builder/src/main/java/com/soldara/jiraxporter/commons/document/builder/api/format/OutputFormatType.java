package com.soldara.jiraxporter.commons.document.builder.api.format;

import java.util.ArrayList;
import java.util.List;

/**
 * Formats a document can be exported to.
 */
public enum OutputFormatType {
    /**
     * PDF and PDF_A share the extension "pdf", so an extension does not identify a single type.
     */
    DOCX("docx"), ODT("odt"), PDF("pdf"), PDF_A("pdf"), PNG("png"), RTF("rtf"), SVG("svg"),
    XLSX("xlsx"), CSV("csv"), TXT("txt"), HTML("html"), XML("xml"), JSON("json");

    private final String extension;

    OutputFormatType(String extension) {
        this.extension = extension;
    }

    public String getOutputFormatName() {
        return name();
    }

    public String getExtension() {
        return extension;
    }

    public XporterOutputFormat toXporterOutputFormat() {
        return new XporterOutputFormat(name(), extension);
    }

    /**
     * Constant names in declaration order.
     */
    public static List<String> getValues() {
        List<String> values = new ArrayList<>();
        for (OutputFormatType type : values()) {
            values.add(type.name());
        }
        return values;
    }
}
