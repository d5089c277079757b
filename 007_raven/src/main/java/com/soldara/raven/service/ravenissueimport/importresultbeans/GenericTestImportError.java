package com.soldara.raven.service.ravenissueimport.importresultbeans;

import com.atlassian.jira.util.ErrorCollection;

import javax.xml.bind.annotation.XmlElement;

/**
 * Error for a generic test. The definition is serialized next to the test key and messages.
 */
public class GenericTestImportError extends TestImportError {
    @XmlElement
    private final String definition;

    public GenericTestImportError(ErrorCollection errorCollection, String testKey, String definition) {
        super(errorCollection, testKey);
        this.definition = definition;
    }

    public String getDefinition() {
        return definition;
    }
}
