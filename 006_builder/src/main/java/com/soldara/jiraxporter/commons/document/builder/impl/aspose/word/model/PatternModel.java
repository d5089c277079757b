package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.StringHelper;

/**
 * A template statement found in a text: the matched text, where it starts and ends, and a random
 * code of the same length that can stand in for it once handled.
 */
public class PatternModel {

    private final String match;
    private final int end;
    private final String code;

    public PatternModel(String match, int start, int end) {
        this.match = match;
        this.end = end;
        // The code has the same length as the match, so "${x}" gets a 4-character code. Swapping
        // one for the other keeps later text offsets in place.
        this.code = StringHelper.getRandomCode(match);
    }

    public String getMatch() {
        return match;
    }

    public int getEnd() {
        return end;
    }

    public String getCode() {
        return code;
    }
}
