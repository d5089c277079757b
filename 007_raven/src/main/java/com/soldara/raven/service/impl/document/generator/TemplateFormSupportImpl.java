package com.soldara.raven.service.impl.document.generator;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.service.document.generator.TemplateExtensionRegistry;
import com.soldara.raven.service.document.generator.TemplateFormSupport;
import com.soldara.raven.util.document.generator.FormatBase;
import com.soldara.raven.util.document.generator.OutputFormat;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

/**
 * Implementation of the {@link TemplateFormSupport} interface: document templates export to the
 * document formats, spreadsheet templates to the spreadsheet formats, both to PDF.
 */
@RavenComponent
public class TemplateFormSupportImpl implements TemplateFormSupport {

    private final TemplateExtensionRegistry extensionRegistry;

    public TemplateFormSupportImpl(final TemplateExtensionRegistry extensionRegistry) {
        this.extensionRegistry = extensionRegistry;
    }

    @Override
    public List<String> getOutputFormats(final String filename) {
        // A name without an extension gives "". An unknown extension gives an empty list. Only an
        // XLS base gets the spreadsheet formats; every other base gets the document formats.
        return extensionRegistry.findByExtension(FilenameUtils.getExtension(filename))
                .map(extension -> extension.getFormatBase() == FormatBase.XLS ? OutputFormat.getXls() : OutputFormat.getDoc())
                .map(formats -> formats.stream().map(OutputFormat::getName).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }
}
