/*
 * Evaluates a JavaScript expression through the executor service of the shared DataProcessingModel
 * and writes the result into a document node in place of the template expression. process reads
 * the JsModel from the node model and evaluates its expression once. It then replaces matches of
 * the stored original expression in the node's range, using the result text as the replacement.
 * processExpression only evaluates a string and returns the raw value, without touching the
 * document.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.FindReplaceOptions;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator.ReplaceFirstOccurrenceEvaluator;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.JsModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptProcessor implements IStatementProcessor
{
    private static final Logger LOGGER = LoggerFactory.getLogger( JavascriptProcessor.class );
    
    /**
     * Holds the component container whose JavaScript executor performs every evaluation;
     * ParagraphProcessor passes the same model to its other sub-processors.
     */
    private DataProcessingModel dataProcessing;
    
    public JavascriptProcessor( DataProcessingModel dataProcessing )
    {
        this.dataProcessing = dataProcessing;
    }
    
    @Override
    public void process( ProcessingNodeModel pnm )
    {
        LOGGER.debug( "Start Javascript processing." );
        
        // The statement data must be a JsModel; any other type fails with ClassCastException here,
        // before the try block.
        JsModel jsModel = (JsModel) pnm.getStatementData();
        
        // Evaluated outside the try block, so an exception from the executor propagates to the
        // caller instead of being logged here.
        Object expression = dataProcessing.getComponentContainer().getJavaScriptExecutorService().executeJavascript( jsModel.getExpression() );
        
        try
        {
            FindReplaceOptions opts = new FindReplaceOptions();
            // The evaluator callback is given the result text, and the same text is also passed as
            // the replacement argument below.
            opts.setReplacingCallback( new ReplaceFirstOccurrenceEvaluator( expression.toString() ) );
            opts.setDirection( 0 );
            
            // Run nodes are replaced using the legacy find/replace behaviour
            if ( 21 == pnm.getNode().getNodeType() )
            {
                opts.setLegacyMode( true );
                opts.setUseLegacyOrder( true );
            }
            
            // The original expression is compiled as a regular expression; ParagraphProcessor
            // stores it as the output of MappingHelper.escapeMapping before calling here.
            pnm.getNode().getRange().replace( Pattern.compile( jsModel.getOriginalExpression() ), expression.toString(), opts );
        }
        catch ( Exception e )
        {
            // Replacement failures are logged and swallowed, so the caller's mapping loop carries
            // on.
            LOGGER.error( "Error processing Javascript", e );
        }
        
        LOGGER.debug( "End Javascript processing." );
    }
    
    /**
     * Evaluates a raw expression string and hands the value back without any document change.
     */
    public Object processExpression( String expression )
    {
        LOGGER.debug( "Start processExpression." );
        
        return dataProcessing.getComponentContainer().getJavaScriptExecutorService().executeJavascript( expression );
    }
    
}
