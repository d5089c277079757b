package com.soldara.raven.service.impl.document.generator;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.service.document.generator.TemplateExtensionRegistry;
import com.soldara.raven.service.document.generator.UnarchivedLinks;
import com.soldara.raven.util.document.generator.BreakType;
import com.soldara.raven.util.document.generator.FormatBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

/**
 * Implementation of the {@link UnarchivedLinks} interface: spreadsheet templates never break,
 * document templates may break on any {@link BreakType}.
 */
@RavenComponent
public class UnarchivedLinksImpl implements UnarchivedLinks {

    private final TemplateExtensionRegistry extensionRegistry;

    public UnarchivedLinksImpl(final TemplateExtensionRegistry extensionRegistry) {
        this.extensionRegistry = extensionRegistry;
    }

    @Override
    public List<String> getBreakTypes(final String filename) {
        // An unknown or missing extension gives an empty list, not an error. A spreadsheet format
        // offers only the Never break type. Any other format offers every break type, in enum
        // order.
        return extensionRegistry.findByExtension(FilenameUtils.getExtension(filename))
                .map(extension -> extension.getFormatBase() == FormatBase.XLS
                        ? Collections.singletonList(BreakType.Never.getName())
                        : Arrays.stream(BreakType.values()).map(BreakType::getName).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }
}
