/*
 * Lists the output formats a document can be produced in, each with a display name, the format
 * family it belongs to and the engine type that renders it. Static helpers search the constants by
 * name, split them into document-side and spreadsheet-side lists by format base, and build a map
 * from each format to the formats it may be converted to. PDF is the only constant with base
 * DOC_XLS, so it appears in both family lists and as a target of every other format.
 */
package com.soldara.raven.util.document.generator;

import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/***
 *
 * OutputFormat holds the supported output formats for RAVEN. RAVEN currently supports the following seven output format types: DOCX, DOTM, DOTX, DOCM,
 * XLSX, XLSM and PDF.
 */
public enum OutputFormat {
    /**
     * DOTX, DOCM and DOTM keep their own names but render through the DOCX engine type, just as
     * XLSM renders through XLSX.
     */
    DOCX("DOCX", FormatBase.DOC, OutputFormatType.DOCX),
    DOTX("DOTX", FormatBase.DOC, OutputFormatType.DOCX),
    DOCM("DOCM", FormatBase.DOC, OutputFormatType.DOCX),
    DOTM("DOTM", FormatBase.DOC, OutputFormatType.DOCX),
    XLSX("XLSX", FormatBase.XLS, OutputFormatType.XLSX),
    XLSM("XLSM", FormatBase.XLS, OutputFormatType.XLSX),
    PDF("PDF", FormatBase.DOC_XLS, OutputFormatType.PDF);

    private String name;
    private FormatBase formatBase;
    private OutputFormatType engineType;


    OutputFormat(String name, FormatBase formatBase, OutputFormatType engineType) {
        this.name = name;
        this.formatBase = formatBase;
        this.engineType = engineType;
    }

    /**
     * Matching ignores case, so "pdf" finds PDF; a name matching no constant, including null,
     * gives an empty Optional.
     */
    public static Optional<OutputFormat> getByName(String name) {
        return Stream.of(values())
                .filter(outputFormat -> outputFormat.getName().equalsIgnoreCase(name))
                .findFirst();
    }

    /**
     * Returns DOCX, DOTX, DOCM, DOTM and PDF in declaration order; each call builds a new list.
     */
    public static List<OutputFormat> getDoc() {
        return Stream.of(values())
                .filter(outputFormat -> outputFormat.formatBase.equals(FormatBase.DOC) || outputFormat.formatBase.equals(FormatBase.DOC_XLS))
                .collect(Collectors.toList());
    }

    /**
     * Returns XLSX, XLSM and PDF in declaration order.
     */
    public static List<OutputFormat> getXls() {
        return Stream.of(values())
                .filter(outputFormat -> outputFormat.formatBase.equals(FormatBase.XLS) || outputFormat.formatBase.equals(FormatBase.DOC_XLS))
                .collect(Collectors.toList());
    }

    /**
     * Each of the six non-PDF names maps to itself plus PDF, so "XLSM" maps to ["XLSM", "PDF"];
     * PDF has no key. The map is a HashMap, so key order is not fixed.
     */
    public static Map<String, List<String>> getOutputFormatsFromInputFormats() {
        List<String> outputFormatNames = Arrays.stream(values()).map(OutputFormat::getName).filter(outputFormatName -> !outputFormatName.equals(PDF.getName())).collect(Collectors.toList());
        Map<String, List<String>> outputFormatsFromInputFormats = new HashMap<>();
        outputFormatNames.forEach((String outputFormatName) -> {
            List<String> outputFormats = new ArrayList<>();
            outputFormats.add(outputFormatName);
            outputFormats.add(PDF.getName());
            outputFormatsFromInputFormats.put(outputFormatName, outputFormats);
        });
        return outputFormatsFromInputFormats;
    }

    public String getName() {
        return name;
    }

    public FormatBase getFormatBase() {
        return formatBase;
    }

    public OutputFormatType getEngineType() {
        return engineType;
    }
}
