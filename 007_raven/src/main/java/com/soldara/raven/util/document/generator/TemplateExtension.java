package com.soldara.raven.util.document.generator;

import com.soldara.jiraxporter.commons.document.builder.api.format.InputFormatType;

import java.util.Optional;
import java.util.stream.Stream;

/***
 * TemplateExtension holds the supported template types for RAVEN. RAVEN currently supports the following six template types: DOCX, DOTM, DOTX, DOCM,
 * XLSX and XLSM. Currently all supported types have a matching output format type
 */

public enum TemplateExtension {
    /**
     * Unlike OutputFormat, each extension keeps its own engine input type, such as DOTM to
     * InputFormatType.DOTM.
     */
    DOCX("DOCX", FormatBase.DOC, InputFormatType.DOCX),
    DOCM("DOCM", FormatBase.DOC, InputFormatType.DOCM),
    DOTX("DOTX", FormatBase.DOC, InputFormatType.DOTX),
    DOTM("DOTM", FormatBase.DOC, InputFormatType.DOTM),
    XLSX("XLSX", FormatBase.XLS, InputFormatType.XLSX),
    XLSM("XLSM", FormatBase.XLS, InputFormatType.XLSM);

    private String name;
    private FormatBase formatBase;
    private InputFormatType engineType;

    TemplateExtension(String name, FormatBase formatBase, InputFormatType engineType) {
        this.name = name;
        this.formatBase = formatBase;
        this.engineType = engineType;
    }

    /**
     * Case-insensitive, so a raw file suffix like "docx" matches. A null or unknown suffix yields
     * an empty Optional.
     */
    public static Optional<TemplateExtension> getByName(String fileExtension) {
        return Stream.of(values())
                .filter(extension -> extension.getName().equalsIgnoreCase(fileExtension))
                .findFirst();
    }

    public String getName() {
        return name;
    }

    public FormatBase getFormatBase() {
        return formatBase;
    }

    public InputFormatType getEngineType() {
        return engineType;
    }
}
