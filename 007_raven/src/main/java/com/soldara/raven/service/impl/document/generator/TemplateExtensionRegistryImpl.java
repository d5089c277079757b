package com.soldara.raven.service.impl.document.generator;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.service.document.generator.TemplateExtensionRegistry;
import com.soldara.raven.util.document.generator.TemplateExtension;

import java.util.Optional;

/**
 * Implementation of the {@link TemplateExtensionRegistry} interface over the
 * {@link TemplateExtension} values.
 */
@RavenComponent
public class TemplateExtensionRegistryImpl implements TemplateExtensionRegistry {

    @Override
    public Optional<TemplateExtension> findByExtension(final String extension) {
        // Expects the bare extension without its dot, as FilenameUtils.getExtension gives it.
        return TemplateExtension.getByName(extension);
    }
}
