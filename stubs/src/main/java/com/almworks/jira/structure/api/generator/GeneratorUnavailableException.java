// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.generator;

public class GeneratorUnavailableException extends Exception {

    public GeneratorUnavailableException(String message) {
        super(message);
    }
}
