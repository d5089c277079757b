package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

/**
 * What a markup placeholder renders: html or wiki from a field or a script, or a duration from a script.
 */
public enum MarkupType {
    /**
     * Each name pairs the output with its source, e.g. Html_Field.
     */
    Html_Field, Html_Javascript, Wiki_Field, Wiki_Javascript, DurationFormat_Javascript
}
