/*
 * Lists the query parameter keys that signal a feedback message; the column layout action passes
 * every key to ServletMessageDismissalHelper.
 */
package com.soldara.raven.webwork;

public enum FeedbackParams {

    SAVE_SUCCESS("saveSuccess"),
    SHOW_TOGGLE_OFF_SUCCESS("showToggleOffSuccess"),
    SHOW_TOGGLE_ON_SUCCESS("showToggleOnSuccess"),
    SHOW_TOGGLE_ON_ERROR("showToggleOnError");

    private final String key;

    FeedbackParams(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
