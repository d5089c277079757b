/*
 * Describes which output formats each template type can be exported to, and turns an input/output
 * pair into a numeric save code, a final file format and an HTTP content type. getSaveFormat and
 * getFinalFormat branch on the input's export type 0, 1 or 2 and then on the same output formats
 * in the same order, so both accept exactly the same pairs and throw UnknownFormatException for
 * all others. The content-type methods work from plain strings instead of the enums. The class
 * holds no state, so each call stands alone.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.format;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.UnknownFormatException;
import com.soldara.jiraxporter.commons.document.builder.api.format.DocumentFormatManager;
import com.soldara.jiraxporter.commons.document.builder.api.format.FormatType;
import com.soldara.jiraxporter.commons.document.builder.api.format.InputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.format.XporterOutputFormat;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultDocumentFormatManager implements DocumentFormatManager {


    /**
     * A new map is built on each call, but several keys share one list object: the six
     * word-processing inputs all point at the same list, so a change made through one key shows
     * under all of them.
     */
    @Override
    public Map<String, List<XporterOutputFormat>> loadFormatConfig() {

        // Creates initial properties. Each input format has a set of ouput formats.
        Map<String, List<XporterOutputFormat>> config = new HashMap<>();


        //DOCX format
        List<XporterOutputFormat> wordConfig = new ArrayList<>();
        // Word-processing templates can be kept as DOCX or exported to ODT, PDF, PDF/A, PNG, RTF
        // or SVG, in that order.
        wordConfig.add(OutputFormatType.DOCX.toXporterOutputFormat());
        wordConfig.add(OutputFormatType.ODT.toXporterOutputFormat());
        wordConfig.add(OutputFormatType.PDF.toXporterOutputFormat());
        wordConfig.add(OutputFormatType.PDF_A.toXporterOutputFormat());
        wordConfig.add(OutputFormatType.PNG.toXporterOutputFormat());
        wordConfig.add(OutputFormatType.RTF.toXporterOutputFormat());
        wordConfig.add(OutputFormatType.SVG.toXporterOutputFormat());
        // Keys are the input format names; DOCM, DOTM, DOTX, RTF and ODT templates get the same
        // seven outputs as DOCX.
        config.put(InputFormatType.DOCX.getName(), wordConfig);
        config.put(InputFormatType.DOCM.getName(), wordConfig);
        config.put(InputFormatType.DOTM.getName(), wordConfig);
        config.put(InputFormatType.DOTX.getName(), wordConfig);
        config.put(InputFormatType.RTF.getName(), wordConfig);
        config.put(InputFormatType.ODT.getName(), wordConfig);

        //XLSX Format
        List<XporterOutputFormat> xlsxConfig = new ArrayList<>();
        // Spreadsheet templates can be exported to PDF, PDF/A, XLSX or CSV.
        xlsxConfig.add(OutputFormatType.PDF.toXporterOutputFormat());
        xlsxConfig.add(OutputFormatType.PDF_A.toXporterOutputFormat());
        xlsxConfig.add(OutputFormatType.XLSX.toXporterOutputFormat());
        xlsxConfig.add(OutputFormatType.CSV.toXporterOutputFormat());
        config.put(InputFormatType.XLSX.getName(), xlsxConfig);
        config.put(InputFormatType.XLSM.getName(), xlsxConfig);
        // CSV is mapped to the spreadsheet list here, but the later put for the same key replaces
        // it, so the returned map offers CSV input only the CSV output.
        config.put(InputFormatType.CSV.getName(), xlsxConfig);

        //CSV Format
        List<XporterOutputFormat> csvConfig = new ArrayList<>();
        csvConfig.add(OutputFormatType.CSV.toXporterOutputFormat());
        config.put(InputFormatType.CSV.getName(), csvConfig);

        //TXT Format
        List<XporterOutputFormat> txtConfig = new ArrayList<>();
        // Plain-text templates can be exported as TXT, HTML, XML, JSON or CSV.
        txtConfig.add(OutputFormatType.TXT.toXporterOutputFormat());
        txtConfig.add(OutputFormatType.HTML.toXporterOutputFormat());
        txtConfig.add(OutputFormatType.XML.toXporterOutputFormat());
        txtConfig.add(OutputFormatType.JSON.toXporterOutputFormat());
        txtConfig.add(OutputFormatType.CSV.toXporterOutputFormat());
        config.put(InputFormatType.TXT.getName(), txtConfig);

        return config;
    }

    /**
     * Gets the output format types.
     *
     * @return the output format types
     */
    @Override
    public OutputFormatType[] getOutputFormats() {
        // Returns every constant of the enum in declaration order, whether or not any input in
        // loadFormatConfig offers it.
        return OutputFormatType.values();
    }

    /**
     * Gets the output formats values.
     *
     * @return the output formats
     */
    @Override
    public List<String> getOutputFormatsValues() {
        return OutputFormatType.getValues();
    }

    /**
     * Maps the input/output formats to the numeric save format code of the underlying
     * document library (words for export type 0, cells for export type 1, text for export type 2).
     */
    @Override
    public int getSaveFormat(InputFormatType inputFormat, OutputFormatType outputFormat)
            throws UnknownFormatException {

        // Export type 0 covers the word-processing inputs; the returned value depends first on the
        // output format and, for DOCX output, also on the template's flavour.
        if (inputFormat.getExportType() == 0) {
            if (outputFormat == OutputFormatType.DOCX) {
                // A DOCX output keeps the template's flavour: a DOCM template gives 21, DOTX 22,
                // DOTM 23, and any other word-processing input 20.
                if (inputFormat == InputFormatType.DOCM) {
                    return 21;
                } else if (inputFormat == InputFormatType.DOTX) {
                    return 22;
                } else if (inputFormat == InputFormatType.DOTM) {
                    return 23;
                } else {
                    return 20;
                }
            } else if (outputFormat == OutputFormatType.PDF) {
                // PDF and PDF/A return the same code, 40, so the two cannot be told apart from
                // this value alone.
                return 40;
            } else if (outputFormat == OutputFormatType.PDF_A) {
                return 40;
            } else if (outputFormat == OutputFormatType.SVG) {
                return 44;
            } else if (outputFormat == OutputFormatType.PNG) {
                return 101;
            } else if (outputFormat == OutputFormatType.ODT) {
                return 60;
            } else if (outputFormat == OutputFormatType.RTF) {
                return 30;
            }
        } else if (inputFormat.getExportType() == 1) {
            // For spreadsheets an XLSM template kept as XLSX gives 7 and every other input 6; PDF
            // and PDF/A again share one code, 13.
            if (outputFormat == OutputFormatType.XLSX) {
                if (inputFormat == InputFormatType.XLSM) {
                    return 7;
                } else {
                    return 6;
                }
            } else if (outputFormat == OutputFormatType.PDF) {
                return 13;
            } else if (outputFormat == OutputFormatType.PDF_A) {
                return 13;
            } else if (outputFormat == OutputFormatType.CSV) {
                return 1;
            }
        } else if (inputFormat.getExportType() == 2) {
            // TXT input returns 70 whatever the output format, so HTML, XML, JSON and CSV all
            // share that code; CSV input of this export type accepts only CSV output.
            if (inputFormat == InputFormatType.TXT) {
                return 70;
            } else if (inputFormat == InputFormatType.CSV) {
                if (outputFormat == OutputFormatType.CSV)
                    return 1;
            }
        }
        // Reached by every pair not listed above, including an input whose export type is none of
        // 0, 1 or 2; the message names the output format even when it is the input that did not
        // match.
        throw new UnknownFormatException("Unknown format: " + outputFormat.getOutputFormatName());
    }


    @Override
    public FormatType getFinalFormat(InputFormatType inputFormat, OutputFormatType outputFormat)
            throws UnknownFormatException {
        // Follows getSaveFormat branch for branch and returns the format of the saved file: macro
        // and template flavours are kept for DOCX output, and PDF/A is reported as plain PDF.
        if (inputFormat.getExportType() == 0) {
            if (outputFormat == OutputFormatType.DOCX) {
                if (inputFormat == InputFormatType.DOCM) {
                    return FormatType.DOCM;
                } else if (inputFormat == InputFormatType.DOTX) {
                    return FormatType.DOTX;
                } else if (inputFormat == InputFormatType.DOTM) {
                    return FormatType.DOTM;
                } else {
                    return FormatType.DOCX;
                }
            } else if (outputFormat == OutputFormatType.PDF) {
                return FormatType.PDF;
            } else if (outputFormat == OutputFormatType.PDF_A) {
                return FormatType.PDF;
            } else if (outputFormat == OutputFormatType.SVG) {
                return FormatType.SVG;
            } else if (outputFormat == OutputFormatType.PNG) {
                return FormatType.PNG;
            } else if (outputFormat == OutputFormatType.ODT) {
                return FormatType.ODT;
            } else if (outputFormat == OutputFormatType.RTF) {
                return FormatType.RTF;
            }
        } else if (inputFormat.getExportType() == 1) {
            if (outputFormat == OutputFormatType.XLSX) {
                if (inputFormat == InputFormatType.XLSM) {
                    return FormatType.XLSM;
                } else {
                    return FormatType.XLSX;
                }
            } else if (outputFormat == OutputFormatType.PDF) {
                return FormatType.PDF;
            } else if (outputFormat == OutputFormatType.PDF_A) {
                return FormatType.PDF;
            } else if (outputFormat == OutputFormatType.CSV) {
                return FormatType.CSV;
            }
        } else if (inputFormat.getExportType() == 2) {
            // For TXT input the output format picks the result, and any output not listed here,
            // such as PDF, falls back to TXT instead of throwing.
            if (inputFormat == InputFormatType.TXT) {
                if (outputFormat == OutputFormatType.XML) {
                    return FormatType.XML;
                } else if (outputFormat == OutputFormatType.JSON) {
                    return FormatType.JSON;
                } else if (outputFormat == OutputFormatType.HTML) {
                    return FormatType.HTML;
                } else if (outputFormat == OutputFormatType.CSV) {
                    return FormatType.CSV;
                } else {
                    return FormatType.TXT;
                }
            } else if (inputFormat == InputFormatType.CSV) {
                if (outputFormat == OutputFormatType.CSV)
                    return FormatType.CSV;
            }
        }
        // Reached by the same unmatched pairs as in getSaveFormat, with the same message built
        // from the output format.
        throw new UnknownFormatException("Unknown format: " + outputFormat.getOutputFormatName());
    }

    @Override
    public String getContentType(String formatType, String templateExtension, String encodingProperties) {
        // Matching is case-insensitive, and most types get ";charset=" plus encodingProperties
        // appended; for example formatType "pdf" with "UTF-8" gives
        // "application/pdf;charset=UTF-8". SVG and PNG get no charset.
        if ("DOCX".equalsIgnoreCase(formatType) ||
                "DOCM".equalsIgnoreCase(formatType) ||
                "DOTX".equalsIgnoreCase(formatType) ||
                "DOTM".equalsIgnoreCase(formatType)) {
            // For the four word-processing format types the template extension picks the type; RTF
            // and ODT extensions get the DOCX type here, and an extension not listed drops to the
            // last line of the method.
            if ("DOCX".equalsIgnoreCase(templateExtension)) {
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document;charset=" + encodingProperties;
            } else if ("DOTX".equalsIgnoreCase(templateExtension)) {
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.template;charset=" + encodingProperties;
            } else if ("DOCM".equalsIgnoreCase(templateExtension)) {
                return "application/vnd.ms-word.document.macroEnabled.12;charset=" + encodingProperties;
            } else if ("DOTM".equalsIgnoreCase(templateExtension)) {
                return "application/vnd.ms-word.template.macroEnabled.12;charset=" + encodingProperties;
            } else if ("RTF".equalsIgnoreCase(templateExtension)) {
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document;charset=" + encodingProperties;
            } else if ("ODT".equalsIgnoreCase(templateExtension)) {
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document;charset=" + encodingProperties;
            }
        } else if ("PDF".equalsIgnoreCase(formatType)) {
            return "application/pdf;charset=" + encodingProperties;
        } else if ("PDF_A".equalsIgnoreCase(formatType)) {
            return "application/pdf;charset=" + encodingProperties;
        } else if ("SVG".equalsIgnoreCase(formatType)) {
            return "image/svg";
        } else if ("PNG".equalsIgnoreCase(formatType)) {
            return "image/png";
        } else if ("ODT".equalsIgnoreCase(formatType)) {
            return "application/vnd.oasis.opendocument.text;charset=" + encodingProperties;
        } else if ("RTF".equalsIgnoreCase(formatType)) {
            return "application/rtf;charset=" + encodingProperties;
        } else if ("XLSX".equalsIgnoreCase(formatType)) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=" + encodingProperties;
        } else if ("XLSM".equalsIgnoreCase(formatType)) {
            return "application/vnd.ms-excel.sheet.macroEnabled.12;charset=" + encodingProperties;
        } else if ("CSV".equalsIgnoreCase(formatType)) {
            return "text/csv;charset=" + encodingProperties;
        } else if ("TXT".equalsIgnoreCase(formatType)) {
            return "text/plain;charset=" + encodingProperties;
        } else if ("HTML".equalsIgnoreCase(formatType)) {
            return "text/html;charset=" + encodingProperties;
        } else if ("XML".equalsIgnoreCase(formatType)) {
            return "application/xml;charset=" + encodingProperties;
        } else if ("JSON".equalsIgnoreCase(formatType)) {
            return "application/json;charset=" + encodingProperties;
        } else {
            // Any other format type is guessed by URLConnection from a file name with that
            // extension, which gives null for an extension it does not know; no charset is added.
            return URLConnection.guessContentTypeFromName("file." + formatType);
        }
        // Reached only when formatType is DOCX, DOCM, DOTX or DOTM and the extension is none of
        // the six checked; the type is then guessed from the extension, without charset.
        return URLConnection.guessContentTypeFromName("file." + templateExtension);
    }

    @Override
    public String getContentType(String formatType, String templateExtension) {
        // Same mapping as the overload above but with no charset suffix; for example "xlsx" gives
        // "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".
        if ("DOCX".equalsIgnoreCase(formatType) ||
                "DOCM".equalsIgnoreCase(formatType) ||
                "DOTX".equalsIgnoreCase(formatType) ||
                "DOTM".equalsIgnoreCase(formatType)) {
            if ("DOCX".equalsIgnoreCase(templateExtension)) {
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            } else if ("DOTX".equalsIgnoreCase(templateExtension)) {
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
            } else if ("DOCM".equalsIgnoreCase(templateExtension)) {
                return "application/vnd.ms-word.document.macroEnabled.12";
            } else if ("DOTM".equalsIgnoreCase(templateExtension)) {
                return "application/vnd.ms-word.template.macroEnabled.12";
            } else if ("RTF".equalsIgnoreCase(templateExtension)) {
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            } else if ("ODT".equalsIgnoreCase(templateExtension)) {
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            }
        } else if ("PDF".equalsIgnoreCase(formatType)) {
            return "application/pdf";
        } else if ("PDF_A".equalsIgnoreCase(formatType)) {
            return "application/pdf";
        } else if ("SVG".equalsIgnoreCase(formatType)) {
            return "image/svg";
        } else if ("PNG".equalsIgnoreCase(formatType)) {
            return "image/png";
        } else if ("ODT".equalsIgnoreCase(formatType)) {
            return "application/vnd.oasis.opendocument.text";
        } else if ("RTF".equalsIgnoreCase(formatType)) {
            return "application/rtf";
        } else if ("XLSX".equalsIgnoreCase(formatType)) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if ("XLSM".equalsIgnoreCase(formatType)) {
            return "application/vnd.ms-excel.sheet.macroEnabled.12";
        } else if ("CSV".equalsIgnoreCase(formatType)) {
            return "text/csv";
        } else if ("TXT".equalsIgnoreCase(formatType)) {
            return "text/plain";
        } else if ("HTML".equalsIgnoreCase(formatType)) {
            return "text/html";
        } else if ("XML".equalsIgnoreCase(formatType)) {
            return "application/xml";
        } else if ("JSON".equalsIgnoreCase(formatType)) {
            return "application/json";
        } else {
            // Unlisted format types are guessed from the extension alone, and may come back null.
            return URLConnection.guessContentTypeFromName("file." + formatType);
        }
        // Reached only for a word-processing format type whose template extension matched none of
        // the six checks.
        return URLConnection.guessContentTypeFromName("file." + templateExtension);
    }
}
