package com.soldara.raven.beans.execution;

import javax.xml.bind.annotation.*;

/**
 * JAXB binds the fields directly, so renaming a field changes the XML names even if the accessors
 * stay the same.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EvidenceBean {
    private String data;
    private String filename;
    private String contentType;

    /**
     * JAXB needs this no-argument constructor.
     */
    public EvidenceBean() {
    }

    public EvidenceBean(String data, String filename, String contentType) {
        this.data = data;
        this.filename = filename;
        this.contentType = contentType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
