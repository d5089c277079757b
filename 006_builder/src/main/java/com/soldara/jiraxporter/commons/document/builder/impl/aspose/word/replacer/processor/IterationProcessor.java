/*
 * Runs a for statement: it works out a repeat count, then processes a deep clone of the
 * statement's children once per index while the shared DataProcessingModel holds the iterator
 * variable. The count comes from a JQL clause, whose issues are stored in the model for the loop
 * body, or from a Count field in the field map. The fields can be sorted before the loop.
 * Afterwards the pre-loop field map, the previous JQL variable and the for counters are restored,
 * and a prefix paragraph absorbs the paragraph that follows it. When a JQLIssues expression
 * exceeds the configured maximum, a red bold message is written instead of running the loop.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.ImportFormatMode;
import com.aspose.words.Node;
import com.aspose.words.NodeImporter;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.Shape;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.utils.SortUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ForModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.awt.Color;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterationProcessor implements IStatementProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(IterationProcessor.class);

    private DataProcessingModel dataProcessing;

    private DocumentProcessor docProcessor;

    private PatternProcessor patternProcessor;

    private ParagraphProcessor paragraphProcessor;

    private ProcessParameters processParameters;

    public IterationProcessor(DocumentProcessor docProcessor, DataProcessingModel dataProcessing, ProcessParameters processParameters) {
        this.dataProcessing = dataProcessing;
        this.docProcessor = docProcessor;
        // Both helpers share this DataProcessingModel, so iterator variables set by the loop are
        // visible to their expression lookups.
        this.patternProcessor = new PatternProcessor(dataProcessing);
        this.paragraphProcessor = new ParagraphProcessor(docProcessor, dataProcessing);
        this.processParameters = processParameters;
    }

    @Override
    public void process(ProcessingNodeModel pnm) throws XporterInterruptException {
        LOGGER.debug("Start iteration (for) processing.");
        ForModel forModel = (ForModel) pnm.getStatementData();
        String lastJqlVar = null;
        Paragraph nodePrefix = null;
        // Saved so that each iteration can reset the current section, except inside a table, a
        // shape or a same-line context.
        int iterationSection = docProcessor.getCurrentSection();
        dataProcessing.getComponentContainer().getExportProgressManager().isStillRunning(docProcessor.getProcessParameters().getExportProgressInfo().getProcessId());
        if (forModel != null) {
            // A clause of ${FilterJQL} is iterated only in the MULTI_ISSUE execution context. In
            // any other context the block's children are removed and nothing is iterated.
            if (forModel.isClause() && "${FilterJQL}".equals(forModel.getClauseExpression()) && !XporterExecutionContext.MULTI_ISSUE.name().equals(docProcessor.getProcessParameters().getXporterExecutionContext().name())) {
                docProcessor.removeChildren(pnm.getChildren());
                LOGGER.debug("Block removed because of ${FilterJQL} mapping used in wrong context.");
            } else {
                // getCountValue can rewrite forModel's expression into its Count form. For clause
                // loops it also stores the found issues in the data model.
                long count = getCountValue(pnm.getNode(), forModel, pnm, docProcessor.getProcessParameters());
                // The limit message replaces the loop only when the count exceeds the maximum and
                // the expression is JQLIssues or JQLIssuesCount. A larger count under any other
                // expression still falls through to the count > 0 branch.
                if (docProcessor.getProcessParameters().getSettings().getMaximumNumberIssues() < count &&
                ("JQLIssuesCount".equalsIgnoreCase(forModel.getExpression()) ||
                "JQLIssues".equalsIgnoreCase(forModel.getExpression()))) {
                    try {
                        // The message template receives the count, the configured maximum and the
                        // resolved clause, in that order, as its arguments {0}, {1} and {2}.
                        String message = MessageFormat.format(dataProcessing.getComponentContainer().getMessages()
                                        .get("jiraexporter.user.automatedreports.message.maximumexceeded"),
                                count,
                                docProcessor.getProcessParameters().getSettings().getMaximumNumberIssues(),
                                docProcessor.getNodeProcessingValue(pnm.getNode(), forModel.getClauseExpression(), pnm));
                        // The message goes after the node of the last child. If that node is
                        // detached, the message is built in a scratch document, imported with
                        // destination styles, and added as a new Paragraph child that is then
                        // processed. Otherwise it is written directly after the node. An empty
                        // child list throws here and is caught, so no message is written.
                        Node node = pnm.getChildren().get(pnm.getChildren().size() - 1).getNode();
                        if (node.getParentNode() == null){
                            DocumentBuilder dbTemp = new DocumentBuilder();
                            NodeImporter importer = new NodeImporter(dbTemp.getDocument(),
                                    pnm.getNode().getDocument(), ImportFormatMode.USE_DESTINATION_STYLES);

                            Node nodePara = dbTemp.insertParagraph();
                            writeMessage(dbTemp, message);

                            Node importerNode = importer.importNode(nodePara, true);
                            pnm.addNewChild(new ProcessingNodeModel(Statement.Paragraph, importerNode, false, "", "",
                                    pnm.getSectionColumnsCount(), pnm.hasSectionBreak(), pnm.getBreakType(), pnm.getPageOrientation()));
                            docProcessor.processChildren(pnm);
                        } else {
                            DocumentBuilder dbTemp = new DocumentBuilder((Document) pnm.getNode().getDocument());
                            dbTemp.moveTo(node);
                            dbTemp.insertParagraph();
                            writeMessage(dbTemp, message);
                        }
                    } catch (Exception ex) { LOGGER.error("Error adding error paragraph", ex); }
                } else if (count > 0) {
                    LOGGER.debug("Count greater than zero.");
                    dataProcessing.addFor();
                    // With a prefix, the target's current last node is remembered as the paragraph
                    // that takes in the following paragraph after the loop. The cast requires that
                    // node to be a Paragraph.
                    if (pnm.getPrefix() != null) {
                        nodePrefix = (Paragraph) docProcessor.getTargetLastNode();
                    }
                    // A copy of the field map is kept so that sorting and any changes made during
                    // iterations can be undone once the loop ends.
                    Map<String, Object> issuesLastOrder = new HashMap<>(dataProcessing.getFields());
                    if(forModel.getSortBy() != null && !forModel.getSortBy().isEmpty()){
                        // Without an inputFormat entry, the field map itself is sorted, and a for
                        // level of 0 is first raised to 1. Otherwise the ForModel-based overload
                        // sorts through the data model.
                        if (null == dataProcessing.getExportInfo().get("inputFormat")){
                            if(processParameters.getForLevel() == 0){
                                processParameters.incrementForLevel();
                            }
                            SortUtils.sortMap(dataProcessing.getFields(), forModel.getSortBy(),count, forModel.getExpression(), processParameters);
                        }else{
                            SortUtils.sortMap(forModel, count, dataProcessing);
                        }
                    }
                    docProcessor.insertLastHtmlNodeString(pnm);
                    // Unfiltered loops process every index. Filtered loops run the filter as
                    // JavaScript for each index and process only indexes whose result parses as
                    // true, ignoring case; a null result counts as false.
                    if (!forModel.isFilter()) {
                        for (int i = 0; i < count; i++) {
                            // The iterator variable is set first so that expressions in the cloned
                            // children resolve against index i.
                            dataProcessing.addIteratorVar(null == forModel.getAlternativeVariable() ? forModel.getVariableName() : forModel.getAlternativeVariable(), i);
                            LOGGER.debug("Process iteration content.");
                            // The previous JQL iteration variable is kept so it can be restored
                            // after the loop. This loop's variable then becomes the current one.
                            if (null != dataProcessing.getCurrentJqlIssuesVariableIterating()) {
                                lastJqlVar = dataProcessing.getCurrentJqlIssuesVariableIterating();
                            }
                            dataProcessing.setCurrentJqlIssuesVariableIterating(null == forModel.getAlternativeVariable() ? forModel.getVariableName() : forModel.getAlternativeVariable());

                            // Each iteration works on a deep clone, so the template children stay
                            // unchanged for the next index.
                            ProcessingNodeModel pnmTemp = pnm.deepClone();
                            docProcessor.processChildren(pnmTemp);
                            if(!dataProcessing.isInTable() && !dataProcessing.isInShape() && !dataProcessing.isInSameLine()){
                                docProcessor.setCurrentSection(iterationSection);
                            }
                            // A continue flag is cleared and the loop goes on. A break flag ends
                            // the loop and is reset after it.
                            if(docProcessor.isToContinue()){
                                docProcessor.setIsToContinue(false);
                            }else if (docProcessor.getIsToBreak()) {
                                break;
                            }
                            // Reports progress at most once every 30 minutes while iterations run.
                            updateProcess();
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            dataProcessing.addIteratorVar(null == forModel.getAlternativeVariable() ? forModel.getVariableName() : forModel.getAlternativeVariable(), i);
                            LOGGER.debug("Process iteration content.");
                            dataProcessing.addIteratorVar(forModel.getVariableName(), i);
                            String expression = paragraphProcessor.getNodeProcessingValue(pnm.getNode(), forModel.getFilterExpression(), pnm, false, false);
                            String jsExpressionResult = dataProcessing.getComponentContainer().getJavaScriptExecutorService().executeJavascript(expression);
                            if (Boolean.parseBoolean(jsExpressionResult)) {
                                ProcessingNodeModel pnmTemp = pnm.deepClone();
                                if (null != dataProcessing.getCurrentJqlIssuesVariableIterating()) {
                                    lastJqlVar = dataProcessing.getCurrentJqlIssuesVariableIterating();
                                }

                                dataProcessing.setCurrentJqlIssuesVariableIterating(null == forModel.getAlternativeVariable() ? forModel.getVariableName() : forModel.getAlternativeVariable());
                                docProcessor.processChildren(pnmTemp);
                                if (!dataProcessing.isInTable() && !dataProcessing.isInShape() && !dataProcessing.isInSameLine()) {
                                    docProcessor.setCurrentSection(iterationSection);
                                }
                                if (docProcessor.isToContinue()) {
                                    docProcessor.setIsToContinue(false);
                                } else if (docProcessor.getIsToBreak()) {
                                    break;
                                }
                            }
                            // Unlike the unfiltered loop, this checks progress for skipped indexes
                            // as well.
                            updateProcess();
                        }
                    }
                    // Loop state is unwound here. The field map is restored to its pre-loop
                    // content, which also undoes any sorting.
                    docProcessor.setIsToBreak(false);
                    dataProcessing.removeFor();
                    dataProcessing.removeIteratorVar(null == forModel.getAlternativeVariable() ? forModel.getVariableName() : forModel.getAlternativeVariable());

                    dataProcessing.getFields().clear();
                    dataProcessing.getFields().putAll(issuesLastOrder);
                }
            }
            // The previous JQL variable is put back only if one was current when an iteration
            // started.
            if (null != lastJqlVar) {

                dataProcessing.setCurrentJqlIssuesVariableIterating(lastJqlVar);
            }
            // Undoes the JQL for level that getCountValue registered for non-filter clause loops.
            // The check prevents a removal when no level is registered.
            if (dataProcessing.getCountJqlFor() >= 1) {
                dataProcessing.removeJqlFor();
            }
            // Merge the paragraph following the prefix paragraph into it
            if (((null != pnm.getPrefix() || null != pnm.getSuffix())) && nodePrefix != null) {
                Paragraph finalNodePrefix = nodePrefix;
                ((Paragraph)nodePrefix.getNextSibling()).getChildNodes().forEach(node -> finalNodePrefix.appendChild(((Node) node).deepClone(true)));
                nodePrefix.getNextSibling().remove();
            }

            // Inserted image ids are cleared after every for statement, whatever its level.
            dataProcessing.clearInsertedImages();

            LOGGER.debug("End iteration (for) processing.");
        }
    }

    private void updateProcess() {
        // Uses times of day from LocalTime. A failed update is only logged and lastUpdate stays
        // unchanged, so the next iteration tries again.
        if (Duration.between(docProcessor.getLastUpdate(), LocalTime.now()).toMinutes() > 30) {
            try {
                processParameters.getExportProgressInfo().updateProcess(dataProcessing.getComponentContainer().getExportProgressManager());
                docProcessor.setLastUpdate(LocalTime.now());
            }catch (Exception e){
                LOGGER.debug("An error occurred updating the process", e);
            }
        }
    }

    /**
     * For a picture shape with no OLE object and no chart, the shape's parent and that parent's
     * next sibling are removed, but only when the parent is itself attached. Other attached nodes
     * are removed on their own. A detached Paragraph has all its children removed instead.
     */
    public void removeNodes(Node node){
        LOGGER.debug("Start removing nodes.");
        Node parentNode = node.getParentNode();
        if (parentNode != null) {
            if ((node.getNodeType() == NodeType.SHAPE) && (((Shape) node).getOleFormat() == null) && !((Shape) node).hasChart()){
                if (parentNode.getParentNode() != null) {
                    if (parentNode.getNextSibling() != null) {
                        parentNode.getNextSibling().remove();
                    }
                    parentNode.remove();
                }
            } else {
                node.remove();
            }
        } else if (node instanceof Paragraph) {
            Stream.of(((Paragraph) node).getChildNodes().toArray()).forEach(Node::remove);
        }
        LOGGER.debug("End removing nodes.");
    }

    /**
     * Clause loops first count issues through the JQL resolver. Above the maximum, that count is
     * returned at once without loading issues. Otherwise the size of the loaded issues becomes
     * both the result and the JQLIssuesCount field, and non-empty results are stored under the
     * loop variable starting at index 0.
     */
    public long getCountValue(Node node, ForModel forModel, ProcessingNodeModel pnm, ProcessParameters processParameters) {
        LOGGER.debug("Start getCountValue.");
        long count;
        if (forModel.isClause()) {
            LOGGER.debug("It's a clause iteration.");
            if (forModel.isClause() && !forModel.isFilter()) {
                dataProcessing.addJqlFor();
            }
            String clause = docProcessor.getNodeProcessingValue(node, forModel.getClauseExpression(), pnm);
            count = dataProcessing.getComponentContainer().getJqlResolver().count(clause);
            if(count > processParameters.getSettings().getMaximumNumberIssues()){
                return count;
            }

            Map<String, Map<String, Object>> issues = dataProcessing.getComponentContainer().getJqlResolver().getIssuesMapping(clause,processParameters);

            dataProcessing.getFields().put("JQLIssuesCount", issues == null ? 0 : issues.size());
            count = issues == null ? 0 : issues.size();
            if (issues != null && issues.size() != 0) {
                dataProcessing.addToClauseIssues(forModel.getVariableName(), issues);

                dataProcessing.setLastJqlIssuesForIndex(0);
                dataProcessing.setLastJqlIssuesVariable(forModel.getVariableName());
            }

        } else {
            LOGGER.debug("It's not a clause iteration.");
            try {
                // An expression missing from the fields but present in the static fields is
                // replaced by the static value. It is then turned into a Count key: comments
                // becomes CommentsCount when getData has that key, and commentsCount otherwise.
                if (!dataProcessing.getFields().containsKey(forModel.getExpression()) && dataProcessing.getStaticFields().containsKey(forModel.getExpression())) {
                    forModel.setExpression(String.valueOf(dataProcessing.getStaticFields().get(forModel.getExpression())));
                }
                if (!forModel.getExpression().endsWith("Count")) {
                    String countExpression = forModel.getExpression().substring(0, 1).toUpperCase() + forModel.getExpression().substring(1) + "Count";
                    if (dataProcessing.getData().containsKey(countExpression)) {
                       forModel.setExpression(countExpression);
                    } else {
                        forModel.setExpression(forModel.getExpression() + "Count");
                    }
                }
                Object expression;
                // A bracketed part such as [0] or [Last] sends the key through pattern resolution;
                // plain keys are read from the field map. A null or empty value gives 0, and a
                // non-numeric value throws and also gives 0.
                Matcher matcher = Pattern.compile("\\[\\w*\\d*\\]").matcher(forModel.getExpression());
                if (matcher.find()) {
                    expression = patternProcessor.replaceAndGetValueByMapping(forModel.getExpression());
                } else {
                    expression = dataProcessing.getFields().get(forModel.getExpression());
                }

                count = expression == null || expression.equals("") ? 0 : Integer.parseInt(expression.toString());
            } catch (RuntimeException ex) {
                count = 0;
                LOGGER.debug("An error occurred getting countValue", ex);
            }
        }
        LOGGER.debug("End getCountValue.");
        return count;
    }

    /**
     * Writes the message in bold red, then puts back the builder's earlier bold and color so that
     * later text keeps its formatting.
     */
    public void writeMessage(DocumentBuilder dbTemp, String message){
        boolean bold = dbTemp.getBold();
        Color color = dbTemp.getFont().getColor();
        try {
            dbTemp.setBold(true);
            dbTemp.getFont().setColor(Color.RED);
            dbTemp.write(message);
            dbTemp.setBold(bold);
            dbTemp.getFont().setColor(color);
        } catch (Exception e) { LOGGER.error("Error writing message", e); }
    }
}
