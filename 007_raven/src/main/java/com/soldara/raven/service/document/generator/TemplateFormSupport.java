package com.soldara.raven.service.document.generator;

import com.soldara.raven.RavenComponent;

import java.util.List;

/**
 * The choices a template form offers for a template file.
 */
@RavenComponent
public interface TemplateFormSupport {

    /**
     * The names of the output formats a template file with this name can be exported to, upper
     * case; empty when the file is no template.
     */
    List<String> getOutputFormats(String filename);
}
