/*
 * Replaces property macros in a node with values drawn from a properties map, then removes the
 * enclosing paragraph if only whitespace remains. A ReplacePropertyEvaluator built once from the
 * map acts as the callback for a regex find/replace over the node's range. Afterwards, a
 * DocumentBuilder positioned at the node checks the current paragraph's text.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.FindReplaceOptions;
import com.aspose.words.Node;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator.ReplacePropertyEvaluator;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyProcessor implements IStatementProcessor
{
    private static final Logger LOGGER = LoggerFactory.getLogger( PropertyProcessor.class );
    
    /**
     * Created once in the constructor and reused as the callback for every process call.
     */
    private final ReplacePropertyEvaluator replacePropertyEvaluator;
    
    public PropertyProcessor( Map<String, Object> properties )
    {
        replacePropertyEvaluator = new ReplacePropertyEvaluator( properties );
    }
    
    @Override
    public void process( ProcessingNodeModel pnm )
    {
        try
        {
            FindReplaceOptions opts = new FindReplaceOptions();
            opts.setReplacingCallback( replacePropertyEvaluator );
            // Uses direction value 1, whereas the JavaScript and markup replacements in this
            // package use 0.
            opts.setDirection( 1 );
            
            // An empty replacement string is passed, and the callback is set to handle each match.
            pnm.getNode().getRange().replace( Pattern.compile( XporterMacroPatternConstants.PROP_MACRO_CONST ), "", opts );
            
            Node currentNode = pnm.getNode();
            DocumentBuilder builder = new DocumentBuilder( (Document) currentNode.getDocument() );
            builder.moveTo( currentNode );
            // A paragraph that held nothing but property macros is left blank and is removed; any
            // failure in these steps is logged and swallowed.
            if ( builder.getCurrentParagraph().getText().trim().isEmpty() )
            {
                builder.getCurrentParagraph().remove();
            }
        }
        catch ( Exception e )
        {
            LOGGER.error( "Unable to read Property from template.", e );
        }
    }
    
}
