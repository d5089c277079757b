/*
 * Pairs each way a template can be installed with the message key used to label it; getKey is the
 * only accessor.
 */
package com.soldara.raven.util.document.generator;

public enum InstallationType {

    PRE_INSTALLED("raven.docgen.rest.templates.installation.type.preinstalled"),
    UPLOADED("raven.docgen.rest.templates.installation.type.uploaded"),
    STORE("raven.docgen.rest.templates.installation.type.store");

    /**
     * Message key set once by the constructor and never reassigned.
     */
    private String key;

    InstallationType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
