package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

/**
 * The store form of a template that replaces an installed one.
 */
@DoNotObfuscate
public class TemplateStoreUpdateFormBean extends TemplateStoreFormBean {

    /**
     * Adds nothing to the store form; only the type tells an update apart.
     */
    public TemplateStoreUpdateFormBean(TemplateStoreFormBeanBuilder builder) {
        super(builder);
    }
}
