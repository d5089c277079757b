package com.soldara.jiraxporter.commons.document.builder.api.format;

/**
 * An output format offered for a template format: its key and its file extension.
 */
public class XporterOutputFormat {

    /**
     * A constant name of OutputFormatType when made by toXporterOutputFormat.
     */
    private final String name;
    private final String extension;

    public XporterOutputFormat(String name, String extension) {
        this.name = name;
        this.extension = extension;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }
}
