package com.soldara.raven.beans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * JAXB binds the fields directly, so the field names are the element names.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorCollection {
    private List<String> errorMessages = new ArrayList<>();
    private Collection<ValidationError> errors = new ArrayList<>();

    public ErrorCollection() {
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List<String> errorMessages) {
        // Replaces the list; after passing null, addErrorMessage throws NullPointerException.
        this.errorMessages = errorMessages;
    }

    public Collection<ValidationError> getErrors() {
        return errors;
    }

    public void setErrors(Collection<ValidationError> errors) {
        this.errors = errors;
    }

    /**
     * Appends to the current list, which must allow adding; the default ArrayList does.
     */
    public void addErrorMessage(String errorMessage) {
        errorMessages.add(errorMessage);
    }
}
