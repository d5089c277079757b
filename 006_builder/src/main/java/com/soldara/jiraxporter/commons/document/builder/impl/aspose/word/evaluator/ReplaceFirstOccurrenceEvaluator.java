/*
 * Replaces only the first match of an Aspose Words replace run with the given text, after
 * MappingHelper strips control characters from it, and skips every later match. The match counter
 * lives on the instance, so one instance serves a single replace call; reusing it for another run
 * would skip every match.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator;

import com.aspose.words.IReplacingCallback;
import com.aspose.words.ReplaceAction;
import com.aspose.words.ReplacingArgs;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.MappingHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplaceFirstOccurrenceEvaluator implements IReplacingCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplaceFirstOccurrenceEvaluator.class);
    
    private String replaceText;
    /**
     * Counts callbacks received so far; only the value 1 leads to a replacement.
     */
    private int matches;
    
    public ReplaceFirstOccurrenceEvaluator(String text) {
        replaceText = text;    
        matches = 0;
    }
    
    @Override
    public int replacing(ReplacingArgs e) {
        LOGGER.debug("Start ReplaceFirstOccurrenceEvaluator replacing.");
        matches++;
        if (matches == 1) {
            e.setReplacement(MappingHelper.removeControlCharacters(replaceText));
            LOGGER.debug("End ReplaceFirstOccurrenceEvaluator replacing.");
            return ReplaceAction.REPLACE;
        }
        LOGGER.debug("End ReplaceFirstOccurrenceEvaluator replacing.");
        return ReplaceAction.SKIP;
    }

}
