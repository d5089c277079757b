package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.IfModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates an if statement through the JavaScript executor and processes its children only when
 * the result is true.
 */
public class ConditionalProcessor implements IStatementProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConditionalProcessor.class);

    /**
     * The doc processor.
     */
    private DocumentProcessor docProcessor;

    /**
     * The paragraph processor.
     */
    private ParagraphProcessor paragraphProcessor;

    /**
     * The data processing model.
     */
    private DataProcessingModel dataProcessing;

    /**
     * Instantiates a new Conditional processor.
     *
     * @param docProcessor       the doc processor
     * @param dataProcessing     the data processing
     * @param paragraphProcessor the paragraph processor
     */
    public ConditionalProcessor(DocumentProcessor docProcessor, DataProcessingModel dataProcessing,
                                ParagraphProcessor paragraphProcessor) {
        this.docProcessor = docProcessor;
        this.paragraphProcessor = paragraphProcessor;
        this.dataProcessing = dataProcessing;
    }
    /**
     * Process java script conditional, using the JavaScript engine to validate it.
     * The result can be true or false.
     *
     * @param pnm the pnm
     */
    @Override
    public void process(ProcessingNodeModel pnm) throws XporterInterruptException {
        LOGGER.debug("Start conditional processing (if).");

        //Saving the section that is currently on
        int conditionalSection = this.docProcessor.getCurrentSection();

        // Variables in the expression are resolved to values before it reaches the JavaScript
        // engine.
        IfModel ifModel = (IfModel) pnm.getStatementData();

        // resolve the values used in the javascript expression
        String expression = paragraphProcessor.getNodeProcessingValue(pnm.getNode(),
                ifModel.getExpression(), pnm, false, false);

        String jsExpressionResult = dataProcessing.getComponentContainer().getJavaScriptExecutorService()
                .executeJavascript(expression);

        // Only the string "true", ignoring case, counts as true; any other result, including null,
        // skips the children.
        ifModel.setValid(Boolean.parseBoolean(jsExpressionResult));

        // The if-nesting count is raised here and lowered after the children, on every path that
        // does not throw.
        dataProcessing.addIf();

        // if is valid, process the children
        if (ifModel.isValid()) {

            //Record the first child's node text unless it is the '#{end}' marker
            if (null != pnm.getChildren().get(0).getNode() && !pnm.getChildren().get(0).getNode().getText().trim().equals("#{end}")) {
                // This indexes child zero unchecked, so a valid if must have at least one child.
                this.docProcessor.setLastNodeStrings(pnm.getChildren().get(0).getNode().hashCode(), pnm.getChildren().get(0).getNode().getText());
            }

            LOGGER.debug("The 'if' condition is 'true'.");
            // Children are processed on a deep copy so the template node model stays unchanged for
            // later iterations.
            ProcessingNodeModel pnmTemp = pnm.deepClone();

            this.docProcessor.processChildren(pnmTemp);
        }

        //Return to section
        if (!(this.dataProcessing.isInTable() || this.dataProcessing.isInShape() || this.dataProcessing.isInSameLine())) {
            // The section is restored only outside tables, shapes and same-line content.
            this.docProcessor.setCurrentSection(conditionalSection);
        }

        dataProcessing.removeIf();

        LOGGER.debug("End conditional processing (if).");
    }

    /**
     * Renames the last JQL issues variable in the expression to the one currently iterating, when
     * more than one JQL for is active. An exact "[name]" is replaced everywhere; otherwise only
     * the first "[name_N]" form with a numeric suffix is replaced.
     */
    private void updateExpressionVariable(IfModel ifModel) {

        if (null != dataProcessing.getCurrentJqlIssuesVariableIterating()
                && dataProcessing.getCountJqlFor() > 1) {
            Matcher m = Pattern.compile("\\[" + dataProcessing.getLastJqlIssuesVariable() + "\\]").matcher(ifModel.getExpression());
            if (m.find()) {
                m.reset();
                ifModel.setExpression(ifModel.getExpression()
                        .replaceAll("\\[" + dataProcessing.getLastJqlIssuesVariable() + "\\]",
                                "[" + dataProcessing.getCurrentJqlIssuesVariableIterating() + "]"));
            } else {
                m = Pattern.compile("\\[" + dataProcessing.getLastJqlIssuesVariable() + "_(\\d+)\\]").matcher(ifModel
                    .getExpression());

                if (m.find()) {
                    ifModel.setExpression(ifModel.getExpression()
                            .replace(m.group(), "[" + dataProcessing.getCurrentJqlIssuesVariableIterating() + "]"));
                }
            }
        }
    }
}
