/*
 * Collects key-value pairs from template matches into a map supplied by the caller during an
 * Aspose Words replace run. For each match, regex group 1 becomes the key and group 2 the value,
 * both trimmed, and the matched text is replaced; a later match with the same key overwrites the
 * earlier value.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator;

import com.aspose.words.IReplacingCallback;
import com.aspose.words.ReplaceAction;
import com.aspose.words.ReplacingArgs;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplacePropertyEvaluator implements IReplacingCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplacePropertyEvaluator.class);
    
    private final Map<String, Object> properties;
    
    public ReplacePropertyEvaluator(Map<String, Object> properties) {
        this.properties = properties;
    }
    
    @Override
    public int replacing(ReplacingArgs args) throws Exception {
        // Returning STOP ends the whole replace run, not just this match.
        if (args.getMatch() == null || args.getMatchNode() == null) {
            LOGGER.warn("Invalid property. Check the template please.");
            return ReplaceAction.STOP;
        }

        LOGGER.debug("Processing property key: {} , value: {}", args.getMatch().group(1), args.getMatch().group(2));
        properties.put(args.getMatch().group(1).trim(), args.getMatch().group(2).trim());

        return ReplaceAction.REPLACE;
    }
}
