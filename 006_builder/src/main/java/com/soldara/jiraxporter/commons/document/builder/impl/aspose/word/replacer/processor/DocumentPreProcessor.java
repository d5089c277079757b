/*
 * Walks an Aspose Words document and turns its paragraphs, tables, shapes and template expressions
 * into a tree of ProcessingNodeModel items. iterateNode descends the node tree by type and hands
 * each node of interest to processNode, which reads the node's text and section layout and picks a
 * Statement. addProcessingItem and removeLastParentNode keep the shared stack and actualNode in
 * step. A parent item is pushed and receives every item added until it is popped, so each push for
 * a table, row, cell, shape or opened expression needs one matching pop, such as the one made for
 * an end marker. Items with no open parent go to processingItems, which every process method
 * returns and which keeps growing across calls on one instance.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Cell;
import com.aspose.words.CompositeNode;
import com.aspose.words.ControlChar;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.GroupShape;
import com.aspose.words.HeaderFooter;
import com.aspose.words.Node;
import com.aspose.words.Paragraph;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.Section;
import com.aspose.words.Shape;
import com.aspose.words.Table;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.MappingHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.PatternHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.BaseModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ForModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.IfModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.AsposeWordUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentPreProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentPreProcessor.class);

    /**
     * Open parent items, most recent on top; addProcessingItem and removeLastParentNode keep
     * actualNode equal to its top, or null when it is empty, while setStack replaces its contents
     * without touching actualNode.
     */
    private Deque<ProcessingNodeModel> stack = new ArrayDeque<ProcessingNodeModel>();
    /**
     * Parent that receives the next added item as a child; null means the item goes to
     * processingItems instead.
     */
    private ProcessingNodeModel actualNode = null;
    /**
     * Top-level items in document order; it is never cleared, so repeated process calls on one
     * instance append to the same deque.
     */
    private Deque<ProcessingNodeModel> processingItems = new ArrayDeque<ProcessingNodeModel>();
    private PatternProcessor patternProcessor;
    private ProcessParameters processParameters;
    private ComponentContainer componentContainer;
    /**
     * Set only by the three-argument constructor and otherwise null; correctIteration uses it for
     * the DocumentBuilder and Run it creates.
     */
    private Document docTemplate;

    /**
     * Builds its own PatternProcessor from the same model that supplies the component container;
     * docTemplate stays null.
     */
    public DocumentPreProcessor(DataProcessingModel dataProcessing, ProcessParameters processParameters) {
        this.patternProcessor = new PatternProcessor(dataProcessing);
        this.processParameters = processParameters;
        this.componentContainer = dataProcessing.getComponentContainer();
    }

    public DocumentPreProcessor(DataProcessingModel dataProcessing, ProcessParameters processParameters, Document docTemplate) {
        this.patternProcessor = new PatternProcessor(dataProcessing);
        this.processParameters = processParameters;
        this.componentContainer = dataProcessing.getComponentContainer();
        this.docTemplate = docTemplate;
    }

    public ComponentContainer getComponentContainer() {
        return componentContainer;
    }

    public void setComponentContainer(ComponentContainer componentContainer) {
        this.componentContainer = componentContainer;
    }

    public ProcessParameters getProcessParameters() {
        return processParameters;
    }

    public void setProcessParameters(ProcessParameters processParameters) {
        this.processParameters = processParameters;
    }

    /**
     * Returns the live stack, so changes made by the caller affect later nesting.
     */
    public Deque<ProcessingNodeModel> getStack() {
        return stack;
    }

    /**
     * Copies the given deque, so later changes to the argument do not reach this instance;
     * actualNode is not moved to the new top.
     */
    public void setStack(Deque<ProcessingNodeModel> stack) {
        this.stack = new ArrayDeque<ProcessingNodeModel>(stack);
    }

    /**
     * Treats each child of the document as a Section; within each, headers and footers are walked
     * before the body, so their items precede that section's body items in the result.
     */
    public Deque<ProcessingNodeModel> process(Document doc) {

        LOGGER.debug("Start pre-processing document.");

        for (Object node : doc.getChildNodes()) {
            for (HeaderFooter headerFooter : ((Section) node).getHeadersFooters()) {
                iterateNode(headerFooter);
            }

            for (Node bodyNode : ((Section) node).getBody()) {
                iterateNode(bodyNode);
            }
        }

        LOGGER.debug("End pre-processing document.");

        return processingItems;
    }

    /**
     * Walks only the node held by the given model; new items go under whatever parent is still
     * open on the stack, or to processingItems.
     */
    public Deque<ProcessingNodeModel> process(ProcessingNodeModel pnm) {

        LOGGER.debug("Start pre-processing ProcessingNodeModel.");

        iterateNode(pnm.getNode());

        LOGGER.debug("End pre-processing ProcessingNodeModel.");

        return processingItems;
    }

    /**
     * Walks the model's own node and then the node of each direct child, in order.
     */
    public Deque<ProcessingNodeModel> processNodeAndChildren(ProcessingNodeModel pnm) {

        LOGGER.debug("Start pre-processing node and children.");

        iterateNode(pnm.getNode());

        for (ProcessingNodeModel pnode : pnm.getChildren()) {
            iterateNode(pnode.getNode());
        }

        LOGGER.debug("End pre-processing node and children.");
        return processingItems;
    }

    /**
     * Dispatches on node type; a null node is skipped, and nodes of types not listed are only
     * logged, so nothing is recorded for them or their content.
     */
    public void iterateNode(Node node) {

        LOGGER.debug("Start iterate node.");

        if (node != null) {
            switch (node.getNodeType()) {
                case 4:
                    // Header and footer content gets no item of its own; its children are walked
                    // at the current nesting level.
                    for (Object hfNode : ((HeaderFooter) node).getChildNodes()) {
                        iterateNode((Node) hfNode);
                    }

                    break;
                case 18:

                    LOGGER.debug("<shape>");

                    // Pushes a Shape parent for a plain shape, so the items for the shape's
                    // children nest under it.
                    this.processNode(node);

                    for (Object shapeNode : ((Shape) node).getChildNodes()) {
                        iterateNode((Node) shapeNode);
                    }

                    LOGGER.debug("</shape>");

                    // This balances the push made for a plain shape in processNode. For a chart or
                    // OLE shape, processNode has already popped, so no pop is made here.
                    if (null == ((Shape) node).getOleFormat() && !((Shape) node).hasChart()) {
                        this.removeLastParentNode();
                    }

                    break;
                case 5:
                    LOGGER.debug("<table>");
                    // Table, each row and each cell are pushed as parents in turn, so cell content
                    // nests as Table, then Row, then Cell; the pops below close them in reverse
                    // order.
                    this.processNode(node);
                    for (Row row : ((Table) node).getRows()) {
                        this.processNode(row);
                        LOGGER.debug("<row>");

                        for (Cell cell : row.getCells()) {
                            this.processNode(cell);
                            LOGGER.debug("<cell>");

                            for (Object cellNode : cell.getChildNodes()) {
                                iterateNode((Node) cellNode);
                            }

                            LOGGER.debug("</cell>");

                            // Closes the cell before the next one is pushed, keeping sibling cells
                            // at the same level under their row.
                            this.removeLastParentNode();
                        }
                        LOGGER.debug("</row>");

                        this.removeLastParentNode();
                    }
                    LOGGER.debug("</table>");

                    this.removeLastParentNode();
                    break;
                case 8:
                    // Records the paragraph, which is pushed as a parent when it has shape
                    // descendants or opens an expression, then walks its direct group shapes and
                    // shapes.
                    boolean toRemoveLastParent = false;

                    this.processNode(node);

                    for (Node shapeNode : ((Paragraph) node).getChildNodes(17, false).toArray()) {
                        toRemoveLastParent = true;
                        iterateNode(shapeNode);
                    }

                    // Plain shapes that have children are walked in this pass; plain shapes
                    // without children are not walked at all.
                    for (Node shapeNode : ((Paragraph) node).getChildNodes(18, false).toArray()) {
                        toRemoveLastParent = true;

                        if (((Shape) shapeNode).getChildNodes().getCount() > 0) {

                            // if neither chart nor OLE object
                            if (!((Shape) shapeNode).hasChart() && null == ((Shape) shapeNode).getOleFormat()) {
                                iterateNode(shapeNode);
                            }
                        }

                    }

                    // Charts and OLE shapes are walked after all plain shapes, each becoming a
                    // leaf Chart item because processNode pops it at once.
                    for (Node shapeNode : ((Paragraph) node).getChildNodes(18, false).toArray()) {
                        toRemoveLastParent = true;

                        if (((Shape) shapeNode).hasChart() || null != ((Shape) shapeNode).getOleFormat()) {
                            iterateNode(shapeNode);
                        }
                    }

                    // One pop closes the parent open for this paragraph, made only when it has at
                    // least one direct group shape or shape child, whether or not that child was
                    // walked.
                    if (toRemoveLastParent) {
                        this.removeLastParentNode();
                    }

                    break;
                case 17:
                    LOGGER.debug("<group shape>");

                    this.processNode(node);

                    for (Object shapeNode : ((GroupShape) node).getChildNodes()) {
                        iterateNode((Node) shapeNode);
                    }

                    LOGGER.debug("</group shape>");

                    this.removeLastParentNode();

                    break;
                // Nodes of this type are recorded as a TableOfContent leaf and their descendants
                // are not walked.
                case 28:
                    this.processNode(node);
                    break;
                default:
                    LOGGER.debug("<other>");
                    LOGGER.debug(node.toString());
                    LOGGER.debug("</other>");
                    break;
            }
        }

        LOGGER.debug("End iterate node.");
    }

    /**
     * Builds the item for one node: it derives the text to match, the section column count, page
     * orientation and section-break data, and then the first matching branch below picks the
     * Statement.
     */
    public void processNode(Node node) {

        LOGGER.debug("Start pre-processing node.");

        boolean hasSectionBreak = false;
        int breakType = -1;
        String text = "";

        // For a paragraph with direct shapes, only the last child's text is matched, and only when
        // that child is of type 21; otherwise text stays empty and the paragraph falls through to
        // a plain Paragraph item, so text inside its shapes is not matched here.
        if (node.getNodeType() == 8 && ((Paragraph) node).getChildNodes(18, false).getCount() > 0) {

            if (21 == ((Paragraph) node).getLastChild().getNodeType()) {
                text = ((Paragraph) node).getLastChild().getText();
            }
        } else {
            text = node.getText().trim();
        }

        // Stays at one column when findSectionByNode returns null.
        int sectionColumnsCount = 1;
        // Orientation comes from the Section ancestor, so the node must sit inside a section or
        // the cast fails.
        int pageOrientation = ((Section) node.getAncestor(2)).getPageSetup().getOrientation();
        Section currSection = AsposeWordUtils.findSectionByNode(node);

        if (currSection != null) {
            sectionColumnsCount = currSection.getPageSetup().getTextColumns().getCount();

            LOGGER.debug("{} -> {}", node.getText(), sectionColumnsCount);

            // A section break counts only on the last paragraph of the section, found by a deep
            // search, and only when a following section exists.
            if (node.getText().contains(ControlChar.SECTION_BREAK) && currSection.getChildNodes(8, true).getCount() > 0
                    && node.equals(currSection.getChildNodes(8, true).get(currSection.getChildNodes(8, true).getCount() - 1))) {

                Section nextSection = AsposeWordUtils.findNextSection(currSection);

                if (nextSection != null) {
                    hasSectionBreak = true;

                    // breakType becomes 3 when the next section's start value is 0, otherwise 1 if
                    // the text ends with a form feed then a carriage return, else 5; with no break
                    // it stays -1.
                    if (nextSection.getPageSetup().getSectionStart() == 0) {
                        breakType = 3;
                    } else {
                        if (node.getText().endsWith("\f\r")) {
                            breakType = 1;
                        } else {
                            breakType = 5;
                        }
                    }
                }
            }
        }

        // Node-type checks run before any text pattern and the first match wins, so reordering
        // these branches changes how a node is classified.
        if (isNodeType(node, 28)) {
            this.addProcessingItem(new ProcessingNodeModel(Statement.TableOfContent, node, false, null, null, sectionColumnsCount, hasSectionBreak, breakType, pageOrientation));
        } else if (isNodeType(node, 5)) {
            this.addProcessingItem(new ProcessingNodeModel(Statement.Table, node, true, null, null, sectionColumnsCount, hasSectionBreak, breakType, pageOrientation));
        } else if (isNodeType(node, 6)) {
            this.addProcessingItem(new ProcessingNodeModel(Statement.Row, node, true, null, null, sectionColumnsCount, hasSectionBreak, breakType, pageOrientation));
        } else if (isNodeType(node, 7)) {
            this.addProcessingItem(new ProcessingNodeModel(Statement.Cell, node, true, null, null, sectionColumnsCount, hasSectionBreak, breakType, pageOrientation));
        } else if (isNodeType(node, 18)) {
            // A chart or OLE shape goes through processExpression, which pushes it, and is popped
            // at once, leaving a leaf Chart item.
            if (null == ((Shape) node).getOleFormat() && !((Shape) node).hasChart()) {
                this.addProcessingItem(new ProcessingNodeModel(Statement.Shape, node, true, null, null, sectionColumnsCount, hasSectionBreak, breakType, pageOrientation));
            } else {
                processExpression(node, Statement.Chart, false, sectionColumnsCount, hasSectionBreak);
                this.removeLastParentNode();
            }
        } else if (isNodeType(node, 17)) {
            this.addProcessingItem(new ProcessingNodeModel(Statement.GroupShape, node, true, null, null, sectionColumnsCount, hasSectionBreak, breakType, pageOrientation));
        } else if (PatternHelper.isSameLineExpression(text)) {
            this.addProcessingItem(new ProcessingNodeModel(Statement.SameLineExpression, node, false, null, null, sectionColumnsCount, hasSectionBreak, breakType, pageOrientation));
        } else if (PatternHelper.isForObjects(text)) {
            processExpression(node, Statement.ForObjects, false, sectionColumnsCount, hasSectionBreak);
        } else if (PatternHelper.isForAggregator(text)) {
            processExpression(node, Statement.ForAggregator, false, sectionColumnsCount, hasSectionBreak);
        } else if (PatternHelper.isIntentionalFor(text)) {
            processExpression(node, Statement.ForObjects, true, sectionColumnsCount, hasSectionBreak);
        } else if (PatternHelper.isFor(text)) {
            processExpression(node, Statement.For, false, sectionColumnsCount, hasSectionBreak);
        } else if (PatternHelper.isIf(text)) {
            processExpression(node, Statement.If, false, sectionColumnsCount, hasSectionBreak);
        } else if (PatternHelper.isEnd(text)) {
            ProcessingNodeModel pnm = new ProcessingNodeModel(Statement.End, node, false, null, null, sectionColumnsCount, hasSectionBreak, breakType, pageOrientation);
            String trimmed = text.trim();
            // Both literals are six characters, so this tests whether anything besides the marker
            // and carriage returns remains; "text #{end}" has 11 and triggers the split. The
            // #{end} form is used when the text contains it, else &{end}.
            if (trimmed.replaceAll("\r", "").length() > String.valueOf("#{end}").length() || trimmed.replaceAll("\r", "").length() > String.valueOf("&{end}").length()) {
                correctIteration(node, (text.contains("#{end}") ? "#{end}":"&{end}"), pnm);
            }
            // The End item is added under the open block before that block is popped, so it is the
            // block's last child.
            this.addProcessingItem(pnm);
            ProcessingNodeModel last = this.removeLastParentNode();

            // When the closed item is an IfForFilter, the parent beneath it is closed by the same
            // end marker.
            if (last != null && last.getStatement() == Statement.IfForFilter) {
                this.removeLastParentNode();
            }
        } else {
            // The node is cast to Paragraph here; it becomes a parent when any shape lies anywhere
            // beneath it, so the items for those shapes nest under it.
            boolean hasChildren = false;

            if (((Paragraph) node).getChildNodes(18, true).getCount() > 0) {
                hasChildren = true;
            }

            this.addProcessingItem(new ProcessingNodeModel(Statement.Paragraph, node, hasChildren, null, null, sectionColumnsCount, hasSectionBreak, breakType, pageOrientation));
            LOGGER.debug(text);
        }

        LOGGER.debug("End pre-processing node.");
    }

    /**
     * The item is attached to the current parent first and only then pushed if it is a parent, so
     * it nests under the previous parent and becomes the target for following items.
     */
    public void addProcessingItem(ProcessingNodeModel pnm) {

        LOGGER.debug("Start addProcessingItem.");

        if (actualNode == null) {
            this.processingItems.add(pnm);
        } else {
            this.actualNode.addChild(pnm);
        }

        if (pnm.isParentNode()) {
            stack.push(pnm);
            actualNode = pnm;
        }

        LOGGER.debug("End addProcessingItem.");
    }

    /**
     * Pops the top parent and makes the one beneath it current; on an empty stack it returns null
     * and leaves actualNode null.
     */
    public ProcessingNodeModel removeLastParentNode() {

        LOGGER.debug("Start removeLastParentNode.");

        ProcessingNodeModel last = null;

        if (!stack.isEmpty()) {
            last = stack.pop();
        }

        if (stack.isEmpty()) {
            actualNode = null;
        } else {
            actualNode = stack.peek();
        }

        LOGGER.debug("End removeLastParentNode.");

        return last;
    }

    public boolean isNodeType(Node node, int type) {

        LOGGER.debug("Start isNodeType.");

        if (node.getNodeType() == type) {
            LOGGER.debug("End isNodeType.");
            return true;
        }

        LOGGER.debug("End isNodeType.");
        return false;
    }

    public void addForFilter(Node node, Object forData, int sectionColumnsCount, boolean hasSectionBreak){

        LOGGER.debug("Start addForFilter.");

        if (forData instanceof ForModel) {
            ForModel forModel = (ForModel) forData;
            if (forModel.isFilter() && forModel.getOriginalExpression().startsWith("#{for")) {

                IfModel.builder()
                        .withExpression(((ForModel) forData).getFilterExpression())
                        .withForFilter()
                        .build();
            }
        }

        LOGGER.debug("End addForFilter.");
    }

    /**
     * Extracts the statement's data through PatternProcessor and adds an item built with the
     * parent flag set, so it opens a block until it is popped; break type is passed as -1 and page
     * orientation as 1, not the values processNode computed.
     */
    public void processExpression(Node node, Statement statement, boolean ignore, int sectionColumnsCount, boolean hasSectionBreak){

        LOGGER.debug("Start processExpression.");

        Object data = patternProcessor.extractData(statement, node);

        ProcessingNodeModel pnm = new ProcessingNodeModel(statement, node, data, true, null, null, sectionColumnsCount, hasSectionBreak, -1, 1);

        if (data instanceof ForModel) {
            ForModel forModel = (ForModel) data;
            // Extra text around a for expression, counted after trimming and removing carriage
            // returns, is split off before the item is added, so a prefix paragraph lands ahead of
            // the for item.
            if (null != forModel.getOriginalExpression() && node.getText().trim().replaceAll("\r", "").length() > forModel.getOriginalExpression().length()) {
                correctIteration(node, forModel.getOriginalExpression(), pnm);
            }
        }

        if (ignore) {
            LOGGER.debug("This node was set to be ignored");
            pnm.setIgnoreNodeModel(ignore);
        }

        this.addProcessingItem(pnm);

        LOGGER.debug("End processExpression.");
    }

    /**
     * Returns the text from the end offset of the top parent's pattern match up to start; with end
     * 10 and start 25 it gives characters 10 to 24. It needs end at most start and start at most
     * the text length, or substring throws, and returns null when no parent is open.
     */
    public String getStringInsideOperation(int start, String nodeText) {
        LOGGER.debug("Start getStringInsideOperation.");

        if (!stack.isEmpty()) {

            ProcessingNodeModel last = stack.peek();

            int operationEnds = ((BaseModel) last.getStatementData()).getPatternData().getEnd();

            LOGGER.debug("End getStringInsideOperation.");
            return nodeText.substring(operationEnds, start);
        }

        LOGGER.debug("End getStringInsideOperation.");

        return null;
    }

    /**
     * Moves text before and after an expression into new paragraphs beside the node and records it
     * on pnm as prefix and suffix; escapedData holds the text around the escaped expression, so
     * "Intro #{end} tail" splits into "Intro " and " tail".
     */
    public void correctIteration(Node node, String text, ProcessingNodeModel pnm) {
        String trimmed = text.trim();
        final String[] escapedData = node.getText().split(MappingHelper.escapeMapping(trimmed));

        // Carriage returns and form feeds are removed on both sides before comparing, so paragraph
        // and break marks never count as surrounding text.
        if (!node.getText().trim().replaceAll("\r", "").replaceAll("\f", "").startsWith(trimmed.replaceAll("\r", "").replaceAll("\f", ""))) {
            try {
                DocumentBuilder builder = new DocumentBuilder(docTemplate);
                builder.moveTo(node);
                Run run = new Run(docTemplate);
                run.setText(escapedData[0]);
                Paragraph paragraph = new Paragraph(node.getDocument());
                paragraph.appendChild(run);
                CompositeNode parent = node.getParentNode();

                // Nothing changes when the node has no parent; otherwise the prefix paragraph gets
                // a leaf Paragraph item under the current parent and the prefix text is removed
                // from the node.
                if (parent != null){
                    parent.insertBefore(paragraph, node);
                    node.getRange().replace(Pattern.compile(MappingHelper.escapeMapping(escapedData[0])), "");
                    addProcessingItem(new ProcessingNodeModel(Statement.Paragraph, paragraph, false, null, null, pnm.getSectionColumnsCount(), pnm.hasSectionBreak(), -1, 1));
                    pnm.setPrefix(escapedData[0]);
                }
            } catch (Exception e) {
                LOGGER.error("Error seperating for model from previous text ", e);
            }
        }

        if (!node.getText().trim().replaceAll("\r", "").replaceAll("\f", "").endsWith(trimmed.replaceAll("\r", "").replaceAll("\f", ""))) {
            try {
                DocumentBuilder builder = new DocumentBuilder(docTemplate);
                builder.moveTo(node);
                Run run = new Run(docTemplate);
                // The suffix paragraph holds the after-text trimmed and without carriage returns
                // or form feeds, while setSuffix receives it unmodified; no item is added for this
                // paragraph.
                run.setText(escapedData[1].trim().replaceAll("\r", "").replaceAll("\f", ""));
                Paragraph paragraph = new Paragraph(node.getDocument());
                paragraph.appendChild(run);
                CompositeNode parent = node.getParentNode();

                if (parent != null){
                    parent.insertAfter(paragraph, node);
                    node.getRange().replace(Pattern.compile(MappingHelper.escapeMapping(escapedData[1].trim().replaceAll("\r","").replaceAll("\f",""))), "");
                    pnm.setSuffix(escapedData[1]);
                }
            } catch (Exception e) {
                LOGGER.error("Error seperating for model from previous text ", e);
            }
        }
    }
}
