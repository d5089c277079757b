package com.soldara.raven.beans;

import javax.xml.bind.annotation.*;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ValidationError {
    private String field;
    private String error;

    /**
     * JAXB needs this no-argument constructor to create the object when reading XML.
     */
    public ValidationError() {
    }

    public ValidationError(String field, String error) {
        this.field = field;
        this.error = error;
    }

    public String getField() {
        return field;
    }

    public String getError() {
        return error;
    }
}
