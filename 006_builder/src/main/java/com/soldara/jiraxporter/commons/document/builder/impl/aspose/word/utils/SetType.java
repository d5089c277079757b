package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

/**
 * Where the value of a set placeholder comes from.
 */
public enum SetType {
    /**
     * Inside this enum, String in an expression such as String.valueOf names the constant, not the
     * class.
     */
    Value, String, Field, Javascript
}
