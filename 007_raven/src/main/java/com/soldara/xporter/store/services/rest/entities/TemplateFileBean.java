package com.soldara.xporter.store.services.rest.entities;

import javax.xml.bind.annotation.XmlElement;

/**
 * A file of a store template, with its format.
 */
public class TemplateFileBean
{
    @XmlElement
    private Long id;

    @XmlElement
    private String fileName;

    /**
     * The format text as the store sends it; only the file name and the format have getters.
     */
    @XmlElement
    private String format;

    @XmlElement
    private String url;

    public String getFileName() { return this.fileName; }

    public String getFormat() { return this.format; }
}
