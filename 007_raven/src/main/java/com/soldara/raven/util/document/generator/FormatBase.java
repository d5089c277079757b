package com.soldara.raven.util.document.generator;

/***
 * This enum defines the format base of templates and output formats. Formats can be of type DOC, XLS or both.
 */
public enum FormatBase {
    /**
     * DOC_XLS marks a format usable with both bases, as PDF is in OutputFormat.
     */
    DOC,
    XLS,
    DOC_XLS
}
