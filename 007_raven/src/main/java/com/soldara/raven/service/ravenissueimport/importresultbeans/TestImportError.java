package com.soldara.raven.service.ravenissueimport.importresultbeans;

import com.atlassian.jira.util.ErrorCollection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A test of an import that could not be created or updated, with the reasons.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class TestImportError {
    /**
     * Not serialized directly; its messages reach the output through getErrors.
     */
    private final ErrorCollection errorCollection;

    @XmlElement
    private final String testKey;

    protected TestImportError(ErrorCollection errorCollection, String testKey) {
        this.errorCollection = errorCollection;
        this.testKey = testKey;
    }

    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }

    @XmlElement(name = "errors")
    public java.util.Collection<String> getErrors() {
        // A null collection yields an empty list rather than null.
        return errorCollection == null ? java.util.Collections.emptyList() : errorCollection.getErrorMessages();
    }

    public String getTestKey() {
        return testKey;
    }
}
