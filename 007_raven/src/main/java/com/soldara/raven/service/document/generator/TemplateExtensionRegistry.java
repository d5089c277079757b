package com.soldara.raven.service.document.generator;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.util.document.generator.TemplateExtension;

import java.util.Optional;

/**
 * The file extensions that document templates may have.
 */
@RavenComponent
public interface TemplateExtensionRegistry {

    /**
     * The template extension of a file suffix such as "docx", case ignored; empty when templates
     * cannot have that suffix.
     */
    Optional<TemplateExtension> findByExtension(String extension);
}
