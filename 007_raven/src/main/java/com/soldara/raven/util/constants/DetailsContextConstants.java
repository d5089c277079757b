/*
 * Holds the string keys used to read a details context: a steps library flag, the project, and
 * three groups of options.
 */
package com.soldara.raven.util.constants;

public class DetailsContextConstants {
    public static final String STEPS_LIBRARY_ENABLED = "steps-library-enabled";
    public static final String PROJECT = "project";
    public static final String MANUAL_OPTIONS = "manualOptions";
    public static final String CUCUMBER_OPTIONS = "cucumberOptions";
    public static final String GENERIC_OPTIONS = "genericOptions";

    /**
     * A private constructor keeps this holder of constants from being instantiated.
     */
    private DetailsContextConstants() {
        // hidden
    }
}
