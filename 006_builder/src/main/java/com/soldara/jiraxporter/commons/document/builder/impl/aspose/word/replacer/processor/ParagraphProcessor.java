/*
 * Resolves the template mappings found in a paragraph or run and dispatches each one to the
 * processor for its statement kind. process first substitutes bracketed JavaScript expressions and
 * then calls processNode. processNode repeatedly asks the PatternProcessor for the next mapping in
 * a working copy of the node text. It tries the set, QR code, images, external URL, hyperlink,
 * markup, JQL count, JavaScript and field parsers in that order, and hands the first match to its
 * processor. Nested mappings inside a statement's arguments are resolved first by
 * getNodeProcessingValue, which runs processNode on a detached scratch run or paragraph and reads
 * back its text.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.ControlChar;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.FindReplaceOptions;
import com.aspose.words.Node;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator.ReplaceFirstOccurrenceEvaluator;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.MappingHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.StringHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.FieldModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImagesModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.JsModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.LinkModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.MarkupModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.QrCodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.SetModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParagraphProcessor implements IStatementProcessor
{
    private static final Logger LOGGER = LoggerFactory.getLogger( ParagraphProcessor.class );
    
    private final FieldProcessor fieldProcessor;
    private final HyperLinkProcessor hyperLinkProcessor;
    private final JavascriptProcessor javascriptProcessor;
    private final PatternProcessor patternProcessor;
    private final ExternalUrlProcessor externalUrlProcessor;
    private final DocumentProcessor docProcessor;
    private final MarkupProcessor markupProcessor;
    private final ImageProcessor imageProcessor;
    private final SetProcessor setProcessor;
    private final QrCodeProcessor qrCodeProcessor;
    private final PropertyProcessor propertyProcessor;
    private final BreakContinueProcessor breakContinueProcessor;
    
    /**
     * Builds every sub-processor eagerly and reuses them for all mappings; patternProcessor must
     * be created before imageProcessor and externalUrlProcessor, which receive it.
     */
    public ParagraphProcessor( DocumentProcessor docProcessor, DataProcessingModel dataProcessing )
    {
        this.docProcessor = docProcessor;
        
        fieldProcessor = new FieldProcessor( dataProcessing );
        hyperLinkProcessor = new HyperLinkProcessor( dataProcessing );
        javascriptProcessor = new JavascriptProcessor( dataProcessing );
        patternProcessor = new PatternProcessor( dataProcessing );
        imageProcessor = new ImageProcessor( docProcessor, dataProcessing, patternProcessor );
        externalUrlProcessor = new ExternalUrlProcessor( this.docProcessor, patternProcessor );
        markupProcessor = new MarkupProcessor( docProcessor, dataProcessing );
        setProcessor = new SetProcessor( this.docProcessor, dataProcessing );
        qrCodeProcessor = new QrCodeProcessor( this.docProcessor );
        // The properties map is taken from the DocumentProcessor's own DataProcessingModel, not
        // from the dataProcessing argument.
        propertyProcessor = new PropertyProcessor( docProcessor.getDataProcessing().getComponentContainer().getProperties() );
        breakContinueProcessor = new BreakContinueProcessor( this.docProcessor );
    }
    
    @Override
    public void process( ProcessingNodeModel pnm )
    {
        LOGGER.debug( "Start paragraph processing." );
        
        // Stays empty when getProcessingText reads no text, in which case the JavaScript loop
        // below finds no match.
        String nodeText = "";
        nodeText = getProcessingText( pnm, nodeText );
        
        // JavaScript expressions wrapped in square brackets: [%{...}]
        Matcher jsMatcher = Pattern.compile( "\\[(\\%\\{[^#]*})\\]" ).matcher( nodeText );
        
        // The pattern needs a '[%{' opening and a '}]' close with no '#' between them; for 'Total:
        // [%{1+2}]' the match is '[%{1+2}]'. Because the middle part is greedy, two such
        // expressions on one line are matched as one span from the first opening to the last
        // close.
        while ( jsMatcher.find() )
        {
            // Each match is resolved as a standalone run through getNodeProcessingValue and
            // substituted into the whole node text. Form feeds, carriage returns and newlines are
            // then removed from the resulting line.
            String result = nodeText.replace( jsMatcher.group().trim(), getNodeProcessingValue( pnm.getNode(),
                    jsMatcher.group().trim(), pnm, false, false ) ).replaceAll( "\\f", "" ).replaceAll( "\\r", "" ).replaceAll( "\\n", "" );
            
            try
            {
                // The search pattern is the whole trimmed node text, stripped of the same control
                // characters and escaped, so the entire paragraph content is replaced by the
                // resolved line, not just the bracketed expression.
                pnm.getNode().getRange().replace(
                        Pattern.compile( MappingHelper.escapeMapping( nodeText.trim().replaceAll( "\\f", "" ).replaceAll( "\\r", "" ).replaceAll( "\\n", "" ) ) ),
                        result.trim() );
            }
            catch ( Exception ex )
            {
                LOGGER.error( "Error replacing field value in Process Paragraph: {}", ex.getLocalizedMessage(), ex );
            }
        }
        
        try
        {
            // Runs after the JavaScript pass, so processNode reads the node text as already
            // substituted.
            processNode( pnm );
        }
        catch ( InvalidFilterException ex )
        {
            LOGGER.error( "Invalid filter {}", ex.getFilter(), ex );
            // On an invalid filter the whole paragraph is processed again from the start,
            // including the JavaScript pass.
            process( pnm );
        }
        
        LOGGER.debug( "End paragraph processing." );
    }
    
    private String getProcessingText( ProcessingNodeModel pnm, String nodeText )
    {
        // Counts direct children of node types 18 and 17. The node is cast to Paragraph
        // unconditionally, so process must only be given Paragraph nodes.
        int countShapes = ( (Paragraph) pnm.getNode() ).getChildNodes( 18, false ).getCount()
                + ( (Paragraph) pnm.getNode() ).getChildNodes( 17, false ).getCount();
        
        // Text is read only when at least one child is of another type; a paragraph with no
        // children, or only those two types, returns the passed-in default. For a node of type 8
        // whose child models include type 17 or 18, only the last child's text is used; otherwise
        // the full node text is used.
        if ( countShapes != ( (Paragraph) pnm.getNode() ).getChildNodes().getCount() )
        {
            nodeText = ( 8 == pnm.getNode().getNodeType() && pnm.getChildren().stream().anyMatch(
                    p -> ( 18 == p.getNode().getNodeType() || 17 == p.getNode().getNodeType() ) ) ? ( (Paragraph) pnm.getNode() ).getLastChild().getText() : pnm.getNode().getText() );
        }
        
        return nodeText;
    }
    
    /**
     * Resolves nested mappings in an expression string by putting it in a run that is never
     * inserted into the document tree and running processNode on it, so the sub-processors rewrite
     * that scratch node. With fromWiki, the run is wrapped in a scratch paragraph and the
     * paragraph text is trimmed; without it, the bare run text is returned untrimmed.
     * fromJsExpression is carried into the scratch model so the markup branch replaces markup with
     * plain text. Returns a fixed marker on an invalid filter and an empty string on any other
     * failure.
     */
    public String getNodeProcessingValue( Node nodeProcessing, String expression, ProcessingNodeModel pnm, boolean fromJsExpression, boolean fromWiki )
    {
        LOGGER.debug( "Start getNodeProcessingValue." );
        
        Paragraph paragraph = new Paragraph( nodeProcessing.getDocument() );
        Run run = new Run( nodeProcessing.getDocument() );
        
        try
        {
            run.setText( expression );
            if ( fromWiki )
            {
                paragraph.appendChild( run );
            }
            // The scratch model uses the Field statement and copies the section column count,
            // section break, break type and orientation from the outer model.
            processNode( new ProcessingNodeModel( Statement.Field, fromWiki ? paragraph : run, false, null, null, pnm.getSectionColumnsCount(), pnm.hasSectionBreak(),
                    pnm.getBreakType(), fromJsExpression, pnm.getPageOrientation() ) );
            
            LOGGER.debug( "End getNodeProcessingValue." );
            
            // Line breaks are stripped from whichever scratch text is read back, so the value can
            // be spliced into a single line.
            return MappingHelper.removeLineBreaks( fromWiki ? paragraph.getRange().getText().trim() : run.getRange().getText() );
        }
        catch ( InvalidFilterException ex )
        {
            LOGGER.error( "Invalid filter {}", ex.getFilter(), ex );
            return "Xporter Invalid JQL";
        }
        catch ( Exception e )
        {
            LOGGER.error( "Error getting node processing value", e );
        }
        
        return "";
    }
    
    /**
     * Loops until the PatternProcessor finds no further mapping in processingText. Each pass
     * overwrites the mapping just found in this working copy with a random code, so the next
     * search moves on even if a sub-processor left the mapping in the document. The document
     * itself is changed only by the sub-processors.
     */
    public void processNode( ProcessingNodeModel pnm ) throws InvalidFilterException
    {
        LOGGER.debug( "Start processNode." );
        
        Node nodeProcessing = pnm.getNode();
        String processingText = "";
        
        // A node of type 8 is read through getProcessingText and a run (type 21) uses its own
        // text. Any other type leaves processingText empty, so the search starts from an empty
        // string.
        if ( 8 == pnm.getNode().getNodeType() )
        {
            processingText = getProcessingText( pnm, processingText );
        }
        else if ( 21 == pnm.getNode().getNodeType() )
        {
            processingText = pnm.getNode().getText();
        }
        
        // The first mapping is taken from text read before the break/continue and property steps
        // below change the node.
        String mapping = patternProcessor.getNextMapping( processingText, false );
        
        // Runs once per processNode call, before any mapping is dispatched, whatever the text
        // contains.
        breakContinueProcessor.process( pnm );
        
        LOGGER.debug( "MAPPING: {}", mapping );
        
        Matcher propMatcher = Pattern.compile( XporterMacroPatternConstants.PROP_MACRO_CONST ).matcher( processingText );
        // Properties are replaced directly in the node's range; the mapping loop keeps using the
        // processingText read beforehand.
        if ( propMatcher.find() )
        {
            propertyProcessor.process( pnm );
        }
        
        while ( mapping != null )
        {
            // Masks only the first occurrence of the mapping, so identical mappings later in the
            // text are found on later passes, one per pass.
            processingText = processingText.replaceFirst( MappingHelper.escapeMapping( mapping ), StringHelper.getRandomCode( mapping ) );
            
            // The parsers are tried in a fixed order and the first non-null model wins, so a set
            // statement takes precedence over every other kind.
            SetModel setModel = patternProcessor.nextSetMapping( mapping );
            if ( setModel != null )
            {
                LOGGER.debug( "Processing 'Set'." );
                setModel.setOriginalExpression( MappingHelper.escapeMapping( mapping ) );
                
                // If the set value itself contains a mapping, it is first resolved through a
                // scratch node and stored back as a string.
                if ( patternProcessor.getNextMapping( setModel.getVariableValue().toString(), false ) != null )
                {
                    setModel.setVariableValue( getNodeProcessingValue( nodeProcessing, setModel.getVariableValue().toString(), pnm, false, false ) );
                }
                
                // Points the outer model back at the node this call started with, because the QR
                // code, images, external URL and markup branches pass pnm itself to their
                // processors.
                pnm.setNode( nodeProcessing );
                
                setProcessor.process(
                        new ProcessingNodeModel( Statement.Set, nodeProcessing, setModel, false, null, null, pnm.getSectionColumnsCount(), pnm.hasSectionBreak(),
                                pnm.getBreakType(), pnm.getPageOrientation() ) );
            }
            else
            {
                QrCodeModel qrCodeModel = patternProcessor.nextQrCodeMapping( mapping );
                if ( qrCodeModel != null )
                {
                    LOGGER.debug( "Processing 'QR Code'." );
                    qrCodeModel.setOriginalExpression( MappingHelper.escapeMapping( mapping ) );
                    
                    if ( patternProcessor.getNextMapping( qrCodeModel.getExpression(), false ) != null )
                    {
                        qrCodeModel.setContent( getNodeProcessingValue( nodeProcessing, qrCodeModel.getExpression(), pnm, false, false ) );
                    }
                    
                    // This branch, and the images, external URL and markup branches, change the
                    // outer pnm's statement, data and node instead of building a new model. After
                    // the loop, pnm keeps the last statement assigned.
                    pnm.setStatement( Statement.QRCode );
                    pnm.setStatementData( qrCodeModel );
                    pnm.setNode( nodeProcessing );
                    qrCodeProcessor.process( pnm );
                }
                else
                {
                    ImagesModel imageModel = patternProcessor.nextImageMapping( mapping );
                    if ( imageModel != null )
                    {
                        LOGGER.debug( "Processing 'Images'." );
                        
                        // Before the images are rendered, the field named by the map key is
                        // resolved by wrapping it as a field mapping; key x becomes '${x}'.
                        FieldModel fieldModel = patternProcessor.nextFieldMapping( "${" + imageModel.getMapKey() + "}" );
                        if ( fieldModel != null )
                        {
                            fieldProcessor.processField( fieldModel );
                        }
                        
                        imageModel.setOriginalExpression( MappingHelper.escapeMapping( mapping ) );
                        
                        pnm.setStatement( Statement.Images );
                        pnm.setStatementData( imageModel );
                        pnm.setNode( nodeProcessing );
                        imageProcessor.process( pnm );
                    }
                    else
                    {
                        ImageModel externalUrlModel = patternProcessor.nextExternalUrlMapping( mapping );
                        if ( externalUrlModel != null )
                        {
                            LOGGER.debug( "Processing 'External URL'." );
                            externalUrlModel.setOriginalExpression( MappingHelper.escapeMapping( mapping ) );
                            
                            if ( patternProcessor.getNextMapping( externalUrlModel.getExpression(), false ) != null )
                            {
                                externalUrlModel.setExpression( getNodeProcessingValue( nodeProcessing, externalUrlModel.getExpression(), pnm, false, false ) );
                            }
                            
                            // External URLs are dispatched under the Images statement, with an
                            // ImageModel as data.
                            pnm.setStatement( Statement.Images );
                            pnm.setStatementData( externalUrlModel );
                            pnm.setNode( nodeProcessing );
                            externalUrlProcessor.process( pnm );
                        }
                        else
                        {
                            LinkModel linkModel = patternProcessor.nextHyperLinkMapping( mapping );
                            
                            if ( linkModel != null )
                            {
                                LOGGER.debug( "Processing 'Hyperlink'." );
                                linkModel.setOriginalExpression( MappingHelper.escapeMapping( mapping ) );
                                pnm.setNode( nodeProcessing );
                                
                                if ( patternProcessor.getNextMapping( linkModel.getExpression(), false ) != null )
                                {
                                    linkModel.setExpression( getNodeProcessingValue( nodeProcessing, linkModel.getExpression(), pnm, false, false ) );
                                }
                                
                                hyperLinkProcessor.process(
                                        new ProcessingNodeModel( Statement.HyperLink, nodeProcessing, linkModel, false, null, null, pnm.getSectionColumnsCount(),
                                                pnm.hasSectionBreak(), pnm.getBreakType(), pnm.getPageOrientation() ) );
                            }
                            else
                            {
                                MarkupModel markupModel = patternProcessor.nextMarkupMapping( mapping );
                                
                                if ( markupModel != null )
                                {
                                    LOGGER.debug( "Processing 'Html/Wiki'." );
                                    
                                    markupModel.setOriginalExpression( MappingHelper.escapeMapping( mapping ) );
                                    
                                    if ( patternProcessor.getNextMapping( markupModel.getExpression(), false ) != null )
                                    {
                                        // Markup arguments are resolved in wiki mode through a
                                        // scratch paragraph. Word line-break characters are then
                                        // turned into a literal backslash followed by 'n'.
                                        markupModel.setExpression( getNodeProcessingValue( nodeProcessing, markupModel.getExpression(), pnm, false, true ).replace(
                                                ControlChar.LINE_BREAK, "\\n" ) );
                                    }
                                    
                                    pnm.setStatement( Statement.Markups );
                                    pnm.setStatementData( markupModel );
                                    // The ignore flag is set only when no further mapping remains
                                    // in the masked working copy, that is, when this markup is the
                                    // last mapping in the node.
                                    pnm.setIgnoreNodeModel( patternProcessor.getNextMapping( processingText, false ) == null );
                                    pnm.setNode( nodeProcessing );
                                    markupProcessor.process( pnm );
                                    
                                    // inside a JS expression, replace the markup mapping with the plain text of its resolved value
                                    if ( pnm.isFromJsExpression() )
                                    {
                                        try
                                        {
                                            // Renders the pre-resolved HTML into a throwaway
                                            // document to obtain its plain text, which then
                                            // replaces the markup mapping in the node, so a script
                                            // sees text rather than markup.
                                            Document docTemp = new Document();
                                            DocumentBuilder dbTemp = new DocumentBuilder( docTemp );
                                            dbTemp.insertHtml( markupModel.getPreResolvedExpression().toString() );
                                            
                                            FindReplaceOptions opts = new FindReplaceOptions();
                                            opts.setReplacingCallback( new ReplaceFirstOccurrenceEvaluator( docTemp.getText().trim() ) );
                                            opts.setDirection( 0 );
                                            
                                            // Run nodes use the legacy find/replace settings here
                                            // as well, matching JavascriptProcessor.
                                            if ( 21 == pnm.getNode().getNodeType() )
                                            {
                                                opts.setLegacyMode( true );
                                                opts.setUseLegacyOrder( true );
                                            }
                                            pnm.getNode().getRange().replace( Pattern.compile( markupModel.getOriginalExpression() ), docTemp.getText().trim(), opts );
                                        }
                                        catch ( Exception e )
                                        {
                                            LOGGER.error( "Error replacing markup mappings inside JS expression", e );
                                        }
                                    }
                                }
                                else
                                {
                                    FieldModel jqlCountModel = patternProcessor.nextJqlCountMapping( mapping );
                                    if ( jqlCountModel != null )
                                    {
                                        LOGGER.debug( "Processing 'Field'." );
                                        jqlCountModel.setOriginalExpression( MappingHelper.escapeMapping( mapping ) );
                                        
                                        // A field name that contains a mapping is resolved through
                                        // a scratch node; otherwise the name itself becomes the
                                        // expression.
                                        if ( patternProcessor.getNextMapping( jqlCountModel.getFieldName(), false ) != null )
                                        {
                                            jqlCountModel.setExpression( getNodeProcessingValue( nodeProcessing, jqlCountModel.getFieldName(), pnm, false, false ) );
                                        }
                                        else
                                        {
                                            jqlCountModel.setExpression( jqlCountModel.getFieldName() );
                                        }
                                        
                                        pnm.setNode( nodeProcessing );
                                        fieldProcessor.process(
                                                new ProcessingNodeModel( Statement.Field, nodeProcessing, jqlCountModel, false, null, null, pnm.getSectionColumnsCount(),
                                                        pnm.hasSectionBreak(), pnm.getBreakType(), pnm.getPageOrientation() ) );
                                    }
                                    else
                                    {
                                        JsModel jsModel = patternProcessor.nextJavascriptMapping( mapping );
                                        if ( jsModel != null )
                                        {
                                            LOGGER.debug( "Processing 'Javascript'." );
                                            jsModel.setOriginalExpression( MappingHelper.escapeMapping( mapping ) );
                                            
                                            if ( patternProcessor.getNextMapping( jsModel.getExpression(), false ) != null )
                                            {
                                                // Nested mappings in a JavaScript expression are
                                                // resolved with both fromJsExpression and fromWiki
                                                // set, so markup inside is reduced to plain text
                                                // before evaluation.
                                                jsModel.setExpression( getNodeProcessingValue( nodeProcessing, jsModel.getExpression(), pnm, true, true ) );
                                            }
                                            
                                            pnm.setNode( nodeProcessing );
                                            javascriptProcessor.process( new ProcessingNodeModel( Statement.Javascript, nodeProcessing, jsModel, false, null, null,
                                                    pnm.getSectionColumnsCount(), pnm.hasSectionBreak(), pnm.getBreakType(), pnm.getPageOrientation() ) );
                                        }
                                        else
                                        {
                                            FieldModel fieldModel = patternProcessor.nextFieldMapping( mapping );
                                            if ( fieldModel != null )
                                            {
                                                LOGGER.debug( "Processing 'Field'." );
                                                fieldModel.setOriginalExpression( MappingHelper.escapeMapping( mapping ) );
                                                pnm.setNode( nodeProcessing );
                                                fieldProcessor.process(
                                                        new ProcessingNodeModel( Statement.Field, nodeProcessing, fieldModel, false, null, null,
                                                                pnm.getSectionColumnsCount(), pnm.hasSectionBreak(), pnm.getBreakType(), pnm.getPageOrientation() ) );
                                            }
                                            else
                                            {
                                                // unrecognised mapping, just remove it instead of processing it
                                                pnm.setNode( nodeProcessing );
                                                
                                                try
                                                {
                                                    // A failed removal is only logged; the working copy
                                                    // is already masked, so the loop still advances to
                                                    // the next mapping.
                                                    pnm.getNode().getRange().replace( Pattern.compile( MappingHelper.escapeMapping( mapping ) ), "" );
                                                }
                                                catch ( Exception e )
                                                {
                                                    LOGGER.error( "Error processing Node", e );
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            LOGGER.debug( "Getting next mapping." );
            // Searches only the masked working copy, not the document, so mappings that
            // sub-processors write into the document are not picked up in this call.
            mapping = patternProcessor.getNextMapping( processingText, false );
            LOGGER.debug( "MAPPING: {}", mapping );
        }
        
        LOGGER.debug( "End processNode." );
    }
    
    /**
     * Splits the node text on line separators and inserts one new paragraph per part after
     * lastNode, each chained after the previous one. Returns the last paragraph inserted, or
     * lastNode unchanged when nothing is inserted. The source node is not removed here.
     */
    public Node replaceNewLines( ProcessingNodeModel pnm, Node lastNode )
    {
        String result = pnm.getNode().getText();
        Node newLastNode = lastNode;
        
        if ( result.contains( "\n\r" ) || result.contains( "\r\n" ) || result.contains( "\n" ) )
        {
            String[] partsNR = result.split( "\\n\\r" );
            String[] partsRN = result.split( "\\r\\n" );
            String[] partsN = result.split( "\\n" );
            
            String[] parts = null;
            
            // Separator precedence is '\n\r', then '\r\n', then '\n'; the first split that yields
            // more than one part is used. For 'a\r\nb', the '\n\r' split gives one part, so the
            // '\r\n' split ['a', 'b'] is taken.
            if ( partsNR.length > 1 )
            {
                parts = partsNR;
            }
            else if ( partsRN.length > 1 )
            {
                parts = partsRN;
            }
            else if ( partsN.length > 1 )
            {
                parts = partsN;
            }
            
            // Text such as 'a\n' yields a single part, because String.split drops trailing empty
            // strings, so parts stays null and nothing is inserted.
            if ( parts != null )
            {
                for ( int i = 0; i < parts.length; i++ )
                {
                    String text = parts[i];
                    // Strips control characters left over when separators are mixed, such as a
                    // stray '\r' after a plain '\n' split.
                    text = text.replaceAll( "\\f", "" ).replaceAll( "\\n", "" ).replaceAll( "\\r", "" );
                    Run run = new Run( pnm.getNode().getDocument() );
                    
                    try
                    {
                        run.setText( text );
                        Paragraph paragraph = new Paragraph( pnm.getNode().getDocument() );
                        paragraph.appendChild( run );
                        
                        // If an insert fails, it is logged and newLastNode still points at the
                        // previous paragraph, so later parts continue the chain from there.
                        docProcessor.addNodeAfterNoRef( newLastNode, paragraph );
                        newLastNode = paragraph;
                    }
                    catch ( Exception e )
                    {
                        LOGGER.error( "Error replacing new lines", e );
                    }
                }
            }
        }
        
        return newLastNode;
    }
    
}
