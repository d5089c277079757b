package com.soldara.jiraxporter.commons.document.builder.api.mapping.utils;

/**
 * List of constants used by the engine.
 *
 */
public interface XporterEngineConstants {

    String FOR_OBJECTS_TERMINATOR = "&{end}";

    String HASHTAG_TERMINATOR = "#{end}";

    String FIELD_MAPPING_PATTERN = "\\$\\{.*\\}";

    String VERTICAL_ITERATION_PATTERN_DEFALT = "\\&\\{for issues\\}";

    /**
     * The '|' is an unescaped regex alternation, so this pattern matches "&{for issues" or
     * "mode=vertical}}".
     */
    String VERTICAL_ITERATION_PATTERN_WITH_VALUE = "\\&\\{for issues|mode=vertical\\}}";

    /**
     * Wiki html prefix.
     */
    String WIKI_PREFIX = "#fe1e1491d5c320d4632fbe4f51fe3e42#";

    /**
     * Number of links to add to a image when there are two images in one row.
     */
    Integer DEF_ROWS_COUNT = 2;

    /**
     * Max characters that a cell can hold.
     */
    Integer CELL_MAX_CHARS = 32767;

    /**
     * Cell width limit in DXA.
     */
    Integer CELL_MAX_WIDTH = 1534;

}
