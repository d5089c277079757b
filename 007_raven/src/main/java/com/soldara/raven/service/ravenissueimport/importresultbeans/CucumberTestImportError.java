package com.soldara.raven.service.ravenissueimport.importresultbeans;

import com.atlassian.jira.util.ErrorCollection;

import javax.xml.bind.annotation.XmlElement;

/**
 * Error for a Cucumber test. The definition and type are serialized next to the test key and
 * messages from TestImportError.
 */
public class CucumberTestImportError extends TestImportError {
    @XmlElement
    private final String definition;

    @XmlElement
    private final String type;

    public CucumberTestImportError(ErrorCollection errorCollection, String testKey, String definition, String type) {
        super(errorCollection, testKey);
        this.definition = definition;
        this.type = type;
    }

    public String getDefinition() {
        return definition;
    }

    public String getType() {
        return type;
    }
}
