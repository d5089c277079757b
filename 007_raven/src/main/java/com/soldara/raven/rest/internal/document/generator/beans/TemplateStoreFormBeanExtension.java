/*
 * Adds a settable installed ID to the template store form. The builder-based constructor always
 * starts it at 0, so callers assign it afterwards with setInstalledID.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

public class TemplateStoreFormBeanExtension extends TemplateStoreFormBean{

    private long installedID;

    public TemplateStoreFormBeanExtension(TemplateStoreFormBeanBuilder builder) {
        super(builder);
        this.installedID = 0;
    }

    public long getInstalledID() { return installedID; }

    public void setInstalledID(long installedID) { this.installedID = installedID; }
}
