package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.FindReplaceOptions;
import com.aspose.words.Node;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator.ReplaceWithHyperlinkEvaluator;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.LinkModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces a link mapping, "@{title=Text|href=URL}" or "${link:title=Text,href=URL}", with a
 * hyperlink. Without a title the address is shown.
 */
public class HyperLinkProcessor implements IStatementProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(HyperLinkProcessor.class);

    private final DataProcessingModel dataProcessing;

    public HyperLinkProcessor(DataProcessingModel dataProcessing) {
        this.dataProcessing = dataProcessing;
    }

    @Override
    public void process(ProcessingNodeModel pnm) {
        LOGGER.debug("Start hyperlink processing.");
        LinkModel linkModel = (LinkModel) pnm.getStatementData();
        Map<String, String> parameters = getParameters(linkModel.getExpression());
        // Both parameters are optional. With neither, the hyperlink has an empty address and
        // title.
        String href = parameters.getOrDefault("href", "");
        // Without a title, the address is shown as the link text.
        String title = parameters.getOrDefault("title", href);
        try {
            FindReplaceOptions options = new FindReplaceOptions();
            options.setReplacingCallback(new ReplaceWithHyperlinkEvaluator(title, href, dataProcessing));
            options.setDirection(0);
            // Nodes of type 21 are replaced with the legacy mode and order.
            if (21 == pnm.getNode().getNodeType()) {
                options.setLegacyMode(true);
                options.setUseLegacyOrder(true);
            }
            // The match is replaced with "", because the evaluator inserts the hyperlink itself.
            pnm.getNode().getRange().replace(Pattern.compile(linkModel.getOriginalExpression()), "", options);
        } catch (Exception e) {
            LOGGER.error("Error processing hyperlink", e);
        }
        LOGGER.debug("End hyperlink processing.");
    }

    /**
     * Puts a hyperlink before the given node.
     */
    public void insertLink(Node node, String title, String href) {
        DocumentBuilder builder = new DocumentBuilder((Document) node.getDocument());
        builder.moveTo(node);
        builder.insertHyperlink(title, href, false);
    }

    /**
     * The key=value pairs of the expression, separated by '|' or, when there is none, by ','.
     */
    private static Map<String, String> getParameters(String expression) {
        Map<String, String> parameters = new HashMap<>();
        if (expression == null) {
            return parameters;
        }
        // A single '|' makes it the only separator, so in "title=A,B|href=x" the title is "A,B".
        String separator = expression.contains("|") ? "\\|" : ",";
        for (String pair : expression.split(separator)) {
            int equals = pair.indexOf('=');
            // Pairs without '=' or with an empty key are dropped. Keys are lower-cased, and a
            // value keeps any later '=', so "href=a?b=c" gives "a?b=c".
            if (equals > 0) {
                parameters.put(pair.substring(0, equals).trim().toLowerCase(Locale.ENGLISH),
                        pair.substring(equals + 1).trim());
            }
        }
        return parameters;
    }
}
