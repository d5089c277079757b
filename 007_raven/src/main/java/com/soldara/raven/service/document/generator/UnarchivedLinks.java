package com.soldara.raven.service.document.generator;

import com.soldara.raven.RavenComponent;

import java.util.List;

/**
 * Helper of the template forms: what a template file allows.
 */
@RavenComponent
public interface UnarchivedLinks {

    /**
     * The names of the break types a template file with this name can use: spreadsheet templates
     * only "Never", document templates all of them; empty when the file is no template.
     */
    List<String> getBreakTypes(String filename);
}
