package com.soldara.jiraxporter.commons.document.builder.api.mapping.utils;

/**
 * List of application Wide constants.
 *
 */
public interface XporterMacroConstants {
    /**
     * For cycle prefix.
     */
    String STATIC_FOR_PREFIX = "&{for";

    /**
     * For cycle prefix with issues.
     */
    String FOR_ISSUES_PREFIX = "&{for issues";

    /**
     * For cycle prefix. Used for conditions.
     */
    String HASHTAG_FOR_PREFIX = "#{for";

    /**
     * Set values in the field mapper prefix.
     */
    String SET_FUNCTION_PREFIX = "${set(";

    /**
     * If statement prefix.
     */
    String IF_PREFIX = "#{if";

    /**
     * Link to field prefix.
     */
    String LINK_FUNCTION_PREFIX = "${link:";

    /**
     * Javascript mappings prefix.
     */
    String PALCE_HOLDER_JAVASCRIPT_MAPPING_PREFIX = "${%{";

    /**
     * Name of JQL issues count function.
     */
    String JQL_ISSUES_COUNT = "JQLIssuesCount";

    /**
     * Name of JQL issues count function with placeholder.
     */
    String JQL_ISSUES_COUNT_PREFIX = "${jqlcount";

    /**
     * Name of JQL issues list function.
     */
    String JQL_ISSUES = "JQLIssues";

    /**
     * Execution mode.
     */
    String FOR_MODE_PARAM = "mode";

    /**
     * Break prefix.
     */
    String BREAK = "#{break}";

    /**
     * Continue prefix.
     */
    String CONTINUE = "#{continue}";

    /**
     * Qr code prefix.
     */
    String QR_CODE_PREFIX = "${qrcode(";

    /**
     * Mapping for external prefix.
     */
    String EXTERNAL_URL_PREFIX = "!{";
}
