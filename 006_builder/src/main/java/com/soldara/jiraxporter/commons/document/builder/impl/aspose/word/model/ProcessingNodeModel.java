/*
 * Wraps one Aspose Words node in a tree of models to process, together with its statement, data,
 * prefix and suffix, page-layout values and two lists of child models. When built from an attached
 * node, the first and third constructors record where that node sits: its section, its top-level
 * block in the body or header/footer, row and cell indexes for each enclosing table, and shape or
 * group-shape positions. deepClone copies the node and its child tree but passes the recorded
 * indexes on unchanged, so a clone keeps the original's location. The other constructors either
 * take positions as given or leave the defaults.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.aspose.words.Cell;
import com.aspose.words.CompositeNode;
import com.aspose.words.ControlChar;
import com.aspose.words.Node;
import com.aspose.words.NodeType;
import com.aspose.words.Orientation;
import com.aspose.words.Paragraph;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.Table;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessingNodeModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessingNodeModel.class);

    private Statement statement;
    /**
     * The Aspose node this model stands for. The position fields below describe where the node was
     * when the model was built, and setNode does not recompute them.
     */
    private Node node;
    /**
     * Child models added with addChild; deepClone clones this list recursively.
     */
    private List<ProcessingNodeModel> children;
    private Object statementData;
    private String prefix;
    private String suffix;
    private boolean isParentNode;
    private boolean ignoreNodeModel = false;
    /**
     * A second child list, filled through addNewChild or addNewChildren. deepClone does not copy
     * it, so a clone starts with this list empty.
     */
    private List<ProcessingNodeModel> newChildren;
    /**
     * Starts at 1, but every constructor overwrites it with its argument.
     */
    private int sectionColumnsCount = 1;
    private boolean hasSectionBreak;
    private boolean fromJsExpression;
    /**
     * Index of the node, or of its top-level block, within its parent container; -1 means that no
     * position was recorded.
     */
    private int nodeIndex = -1;
    /**
     * Holds one entry per enclosing table cell, innermost table first. At each list position,
     * cellIndexes holds the cell's place in its row (0 if it cannot be found) and rowIndexes holds
     * that row's place in its table.
     */
    private List<Integer> cellIndexes = new ArrayList<>();
    private List<Integer> rowIndexes = new ArrayList<>();
    /**
     * Index of the node within its direct parent when the node lies inside a table cell; -1
     * otherwise.
     */
    private int cellParaIndex = -1;
    /**
     * Position of the enclosing header or footer among its section's children; -1 for nodes in the
     * body.
     */
    private int headerFooterIndex = -1;
    /**
     * Index of the node among its enclosing shape's children; indexOf gives -1 when the node is
     * not a direct child of that shape.
     */
    private int shapeParaIndex = -1;
    private int shapeIndex = -1;
    /**
     * Starts at 0, which the first constructor keeps whenever the document has only one section.
     */
    private int sectionIndex = 0;
    private int breakType = -1;
    /**
     * Every constructor overwrites this default with its argument.
     */
    private int pageOrientation = Orientation.PORTRAIT;
    private int groupShapeIndex = -1;

    /**
     * Computes the node's location from the live document, so the node must have a parent and
     * belong to a document; otherwise the getParentNode().indexOf and getDocument() calls fail on
     * null.
     */
    public ProcessingNodeModel(Statement statement, Node node, boolean isParentNode, String prefix, String suffix,
        int sectionColumnsCount, boolean hasSectionBreak, int breakType, int pageOrientation) {
        this.statement = statement;
        this.node = node;
        this.children = new ArrayList<>();
        this.isParentNode = isParentNode;
        this.newChildren = new ArrayList<>();
        this.prefix = prefix;
        this.suffix = suffix;
        this.sectionColumnsCount = sectionColumnsCount;
        this.hasSectionBreak = hasSectionBreak;
        this.breakType = breakType;
        this.pageOrientation = pageOrientation;
        // If there is a nearest enclosing group shape, groupShapeIndex records its place among its
        // parent's children.
        Node groupShapeNode = node.getAncestor(NodeType.GROUP_SHAPE);
        if (null != groupShapeNode) {
            this.groupShapeIndex = node.getAncestor(NodeType.GROUP_SHAPE).getParentNode().indexOf(groupShapeNode);
        }
        // For a node inside a shape, shapeParaIndex is the node's place among the shape's children
        // and shapeIndex is the shape's place in its own parent.
        Node shape = node.getAncestor(NodeType.SHAPE);
        if (shape != null) {
            this.shapeParaIndex = node.getAncestor(NodeType.SHAPE).indexOf(node);
            this.shapeIndex = node.getAncestor(NodeType.SHAPE).getParentNode()
                .indexOf(node.getAncestor(NodeType.SHAPE));
        }
        Node headerFooter = node.getAncestor(NodeType.HEADER_FOOTER);
        if (headerFooter != null) {
            this.headerFooterIndex = node.getAncestor(NodeType.SECTION)
                .indexOf(node.getAncestor(NodeType.HEADER_FOOTER));
        }
        Node table = node.getAncestor(NodeType.TABLE);
        if (table != null) {
            // Table positions are recorded only for paragraphs, tables and shapes. Any other node
            // type inside a table keeps nodeIndex at -1 and its index lists empty.
            if (node.getNodeType() == NodeType.PARAGRAPH || NodeType.TABLE == node.getNodeType() ||
                node.getNodeType() == NodeType.SHAPE) {
                // Walks outward one cell at a time, adding the row and cell position at each
                // nesting level. Example: a paragraph in cell 1 of row 2 of an inner table, which
                // sits in cell 0 of row 3 of an outer table, yields rowIndexes [2, 3] and
                // cellIndexes [1, 0].
                for (Cell cell = (Cell) node.getAncestor(NodeType.CELL);
                    cell != null; cell = (Cell) cell.getAncestor(NodeType.CELL)) {
                    Row row = (Row) cell.getAncestor(NodeType.ROW);
                    table = row.getAncestor(NodeType.TABLE);
                    this.rowIndexes.add(((Table) table).getRows().indexOf(row));
                    this.cellIndexes.add(row.getCells().indexOf(cell) == -1 ? 0 : row.getCells().indexOf(cell));
                }
                this.cellParaIndex = node.getParentNode().indexOf(node);

                int ancestorNodeType;
                if (headerFooter != null) {
                    ancestorNodeType = NodeType.HEADER_FOOTER;
                } else {
                    ancestorNodeType = NodeType.BODY;
                }
                // Climbs until the parent is the body or the header/footer, so nodeIndex ends up
                // as the index there of the top-level block that holds the node, such as the
                // outermost table.
                Node nodeAux = node;
                while (nodeAux.getParentNode().getNodeType() != ancestorNodeType) {
                    this.nodeIndex = nodeAux.getParentNode().indexOf(nodeAux);
                    nodeAux = nodeAux.getParentNode();
                }
                this.nodeIndex = nodeAux.getParentNode().indexOf(nodeAux);
                // A shape inside a table also records its own place in its parent, which replaces
                // the enclosing-shape value set earlier.
                if (NodeType.SHAPE == node.getNodeType()) {
                    this.shapeIndex = node.getParentNode().indexOf(node);
                }
                if (NodeType.GROUP_SHAPE == node.getNodeType()) {
                    this.groupShapeIndex = node.getParentNode().indexOf(node);
                }
            }
        } else {
            // Outside tables, a shape or group shape records the index of the paragraph that holds
            // it plus its own index in its parent. A node inside a shape or group shape records
            // that anchoring paragraph's index, and any other node records its own index in its
            // parent.
            if (node.getNodeType() == NodeType.SHAPE) {
                Node paragraph = node.getAncestor(NodeType.PARAGRAPH);
                this.nodeIndex = paragraph.getParentNode().indexOf(paragraph);
                this.shapeIndex = node.getParentNode().indexOf(node);
            } else if (node.getNodeType() == NodeType.GROUP_SHAPE) {
                Node paragraph = node.getAncestor(NodeType.PARAGRAPH);
                this.nodeIndex = paragraph.getParentNode().indexOf(paragraph);
                this.groupShapeIndex = node.getParentNode().indexOf(node);
            } else if (shape != null) {
                this.nodeIndex = node.getAncestor(NodeType.PARAGRAPH).getParentNode()
                    .indexOf(node.getAncestor(NodeType.PARAGRAPH));
            } else if (groupShapeNode != null) {
                this.nodeIndex = node.getAncestor(NodeType.PARAGRAPH).getParentNode()
                    .indexOf(node.getAncestor(NodeType.PARAGRAPH));
            } else {
                this.nodeIndex = node.getParentNode().indexOf(node);
            }
        }
        // sectionIndex is looked up only when the document has more than one section child; with a
        // single section it stays 0 without a search.
        if (Arrays.stream(node.getDocument().getChildNodes().toArray())
            .filter(section -> section.getNodeType() == NodeType.SECTION).count() > 1
            && node.getAncestor(NodeType.SECTION) != null) {
            this.sectionIndex = node.getDocument().indexOf(node.getAncestor(NodeType.SECTION));
        }
    }

    /**
     * Reads no position from the node, so every index field keeps its default (-1, section 0,
     * empty lists). This is the only constructor that sets fromJsExpression.
     */
    public ProcessingNodeModel(Statement statement, Node node, boolean isParentNode, String prefix, String suffix,
        int sectionColumnsCount, boolean hasSectionBreak, int breakType, boolean fromJsExpression,
        int pageOrientation) {

        this.statement = statement;
        this.node = node;
        this.children = new ArrayList<>();
        this.isParentNode = isParentNode;
        this.newChildren = new ArrayList<>();
        this.prefix = prefix;
        this.suffix = suffix;
        this.sectionColumnsCount = sectionColumnsCount;
        this.hasSectionBreak = hasSectionBreak;
        this.breakType = breakType;
        this.fromJsExpression = fromJsExpression;
        this.pageOrientation = pageOrientation;

    }

    /**
     * Works like the first constructor but also stores statementData, and it skips all position
     * work when the node has no parent, leaving every index at its default.
     */
    public ProcessingNodeModel(Statement statement, Node node, Object statementData, boolean isParentNode,
        String prefix, String suffix, int sectionColumnsCount, boolean hasSectionBreak, int breakType,
        int pageOrientation) {
        this.statement = statement;
        this.node = node;
        this.children = new ArrayList<>();
        this.statementData = statementData;
        this.isParentNode = isParentNode;
        this.newChildren = new ArrayList<>();
        this.prefix = prefix;
        this.suffix = suffix;
        this.sectionColumnsCount = sectionColumnsCount;
        this.hasSectionBreak = hasSectionBreak;
        this.breakType = breakType;
        this.pageOrientation = pageOrientation;
        if (node.getParentNode() != null) {
            // Unlike the first constructor, this looks up the section index whenever the node is
            // attached, even in a single-section document.
            this.sectionIndex = node.getDocument().indexOf(node.getAncestor(NodeType.SECTION));
            Node groupShape = node.getAncestor(NodeType.GROUP_SHAPE);
            if (groupShape != null) {
                this.groupShapeIndex = node.getAncestor(NodeType.GROUP_SHAPE).getParentNode().indexOf(groupShape);
            }
            Node shape = node.getAncestor(NodeType.SHAPE);
            if (shape != null) {
                this.shapeParaIndex = node.getAncestor(NodeType.SHAPE).indexOf(node);
                this.shapeIndex = node.getAncestor(NodeType.SHAPE).getParentNode()
                    .indexOf(node.getAncestor(NodeType.SHAPE));
            }
            Node headerFooter = node.getAncestor(NodeType.HEADER_FOOTER);
            if (headerFooter != null) {
                this.headerFooterIndex = node.getAncestor(NodeType.SECTION)
                    .indexOf(node.getAncestor(NodeType.HEADER_FOOTER));
            }

            Node table = node.getAncestor(NodeType.TABLE);
            if (table != null) {
                // Here only paragraphs get row, cell and cell-paragraph indexes, but every node
                // inside a table gets a nodeIndex.
                if (node.getNodeType() == NodeType.PARAGRAPH) {
                    for (Cell cell = (Cell) node.getAncestor(NodeType.CELL);
                        cell != null; cell = (Cell) cell.getAncestor(NodeType.CELL)) {

                        Row row = (Row) cell.getAncestor(NodeType.ROW);
                        table = row.getAncestor(NodeType.TABLE);
                        this.rowIndexes.add(((Table) table).getRows().indexOf(row));
                        this.cellIndexes.add(row.getCells().indexOf(cell) == -1 ? 0 : row.getCells().indexOf(cell));
                    }
                    this.cellParaIndex = node.getParentNode().indexOf(node);
                }
                // nodeIndex becomes the outermost table's position in the body, or in the
                // header/footer when there is no enclosing body. The loop climbs from the nearest
                // table until no further table encloses it.
                CompositeNode ancestor;
                if (node.getAncestor(NodeType.BODY) != null) {
                    ancestor = node.getAncestor(NodeType.BODY);
                } else {
                    ancestor = node.getAncestor(NodeType.HEADER_FOOTER);
                }
                Node outerTable = node.getAncestor(NodeType.TABLE);
                while (outerTable.getAncestor(NodeType.TABLE) != null) {
                    outerTable = outerTable.getAncestor(NodeType.TABLE);
                }
                this.nodeIndex = ancestor.indexOf(outerTable);

            } else {
                // Outside tables this matches the first constructor, except that a node inside a
                // shape records its own index in its parent rather than the index of the anchoring
                // paragraph.
                if (node.getNodeType() == NodeType.GROUP_SHAPE) {
                    Node paragraph = node.getAncestor(NodeType.PARAGRAPH);
                    this.nodeIndex = paragraph.getParentNode().indexOf(paragraph);
                    this.groupShapeIndex = node.getParentNode().indexOf(node);
                } else if (node.getNodeType() == NodeType.SHAPE) {
                    Node paragraph = node.getAncestor(NodeType.PARAGRAPH);
                    this.nodeIndex = paragraph.getParentNode().indexOf(paragraph);
                    this.shapeIndex = node.getParentNode().indexOf(node);
                } else {
                    this.nodeIndex = node.getParentNode().indexOf(node);
                }
            }
        }
    }

    /**
     * Takes every position value as given and computes none. The two index lists are stored as
     * passed rather than copied, so models built from the same lists share them, and
     * fromJsExpression and the ignore flag start false.
     */
    public ProcessingNodeModel(Statement statement, Node node, Object statementData, boolean isParentNode,
        String prefix, String suffix, int sectionColumnsCount, boolean hasSectionBreak, int breakType, int nodeIndex,
        List<Integer> cellIndexes, List<Integer> rowIndexes, int cellParaIndex, int headerFooterIndex, int shapeIndex,
        int shapeParaIndex, int sectionIndex, int pageOrientation, int groupShapeIndex) {
        this.statement = statement;
        this.node = node;
        this.children = new ArrayList<>();
        this.statementData = statementData;
        this.isParentNode = isParentNode;
        this.newChildren = new ArrayList<>();
        this.prefix = prefix;
        this.suffix = suffix;
        this.sectionColumnsCount = sectionColumnsCount;
        this.hasSectionBreak = hasSectionBreak;
        this.breakType = breakType;
        this.nodeIndex = nodeIndex;
        this.cellIndexes = cellIndexes;
        this.rowIndexes = rowIndexes;
        this.cellParaIndex = cellParaIndex;
        this.headerFooterIndex = headerFooterIndex;
        this.shapeParaIndex = shapeParaIndex;
        this.shapeIndex = shapeIndex;
        this.sectionIndex = sectionIndex;
        this.pageOrientation = pageOrientation;
        this.groupShapeIndex = groupShapeIndex;
    }

    public boolean addChild(ProcessingNodeModel pnm) {
        return this.children.add(pnm);
    }

    public boolean addNewChild(ProcessingNodeModel pnm) {
        return this.newChildren.add(pnm);
    }

    /**
     * Adds each model to newChildren unless its node text contains #{break} or #{continue}. The
     * children list is left untouched, and the argument is iterated, so it must not be null.
     */
    public void addNewChildren(List<ProcessingNodeModel> children) {
        for (ProcessingNodeModel pnm : children) {
            if (!pnm.getNode().getText().contains("#{break}") &&
                !pnm.getNode().getText().contains("#{continue}")) {
                this.newChildren.add(pnm);
            }
        }
    }

    public boolean hasChildren() {
        return !this.children.isEmpty();
    }

    public boolean hasNewChildren() {
        return !this.newChildren.isEmpty();
    }

    /**
     * Returns the live list, so changes made through it reach this model; setChildren instead
     * stores a copy of what it is given.
     */
    public List<ProcessingNodeModel> getChildren() {
        return children;
    }

    public void setChildren(List<ProcessingNodeModel> children) {
        this.children = new ArrayList<>(children);
    }

    /**
     * Like getChildren, this returns the live list, while setNewChildren copies its argument.
     */
    public List<ProcessingNodeModel> getNewChildren() {
        return newChildren;
    }

    public void setNewChildren(List<ProcessingNodeModel> newChildren) {
        this.newChildren = new ArrayList<>(newChildren);
    }

    public boolean isParentNode() {
        return isParentNode;
    }

    public void setParentNode(boolean isParentNode) {
        this.isParentNode = isParentNode;
    }

    /**
     * Copies the Aspose node with all its descendants and builds the copy through the all-values
     * constructor. The clone therefore keeps the original's recorded indexes and shares its index
     * lists, and its children are cloned recursively while newChildren are not. Any exception
     * makes this return null after a debug log.
     */
    public ProcessingNodeModel deepClone() {
        ProcessingNodeModel newPnm;
        try {
            Node clonedNode = this.node.deepClone(true);
            // restore the section break character in the runs of a cloned section-break paragraph
            if (this.node.getText().equals(ControlChar.SECTION_BREAK) &&
                this.node.getNodeType() == NodeType.PARAGRAPH) {
                for (Run run : ((Paragraph) clonedNode).getRuns()) {
                    // Every carriage return in a matching run is replaced, and runs without one
                    // are left exactly as cloned.
                    if (run.getText().contains("\r")) {
                        run.setText(run.getText().replace("\r", ControlChar.SECTION_BREAK));
                    }
                }
            }
            newPnm = new ProcessingNodeModel(this.statement, clonedNode, this.statementData, isParentNode, this.prefix,
                this.suffix, this.sectionColumnsCount, this.hasSectionBreak, this.breakType, this.nodeIndex,
                this.cellIndexes, this.rowIndexes, this.cellParaIndex, this.headerFooterIndex, this.shapeIndex,
                this.shapeParaIndex, this.sectionIndex, this.getPageOrientation(), this.groupShapeIndex);
            // Children go through cloneChildren, so a child whose cloning fails shows up as a null
            // entry instead of failing this clone.
            newPnm.children = cloneChildren(this.children);
        } catch (Exception e) {
            newPnm = null;
            LOGGER.debug("Error cloning PNM", e);
        }
        return newPnm;
    }

    /**
     * Maps each model through deepClone into a new list of the same size and order, with null
     * wherever a child's clone failed.
     */
    public List<ProcessingNodeModel> cloneChildren(List<ProcessingNodeModel> children) {
        return children.stream().map(ProcessingNodeModel::deepClone).collect(Collectors.toList());
    }

    public Statement getStatement() {
        return statement;
    }

    public void setStatement(Statement statement) {
        this.statement = statement;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public Object getStatementData() {
        return statementData;
    }

    public void setStatementData(Object statementData) {
        this.statementData = statementData;
    }

    /**
     * Reports the ignoreNodeModel flag, which starts false and changes only through
     * setIgnoreNodeModel.
     */
    public boolean isToIgnore() {
        return ignoreNodeModel;
    }

    public void setIgnoreNodeModel(boolean ignoreNodeModel) {
        this.ignoreNodeModel = ignoreNodeModel;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public int getSectionColumnsCount() {
        return sectionColumnsCount;
    }

    public void setSectionColumnsCount(int sectionColumnsCount) {
        this.sectionColumnsCount = sectionColumnsCount;
    }

    public boolean hasSectionBreak() {
        return hasSectionBreak;
    }

    public boolean isFromJsExpression() {
        return fromJsExpression;
    }

    public void setFromJsExpression(boolean fromJsExpression) {
        this.fromJsExpression = fromJsExpression;
    }

    public int getNodeIndex() {
        return nodeIndex;
    }

    public int getBreakType() {
        return breakType;
    }

    public List<Integer> getCellIndexes() {
        return cellIndexes;
    }

    public List<Integer> getRowIndexes() {
        return rowIndexes;
    }

    public int getCellParaIndex() {
        return cellParaIndex;
    }

    public int getHeaderFooterIndex() {
        return headerFooterIndex;
    }

    public int getShapeParaIndex() {
        return shapeParaIndex;
    }

    public int getShapeIndex() {
        return shapeIndex;
    }

    public int getGroupShapeIndex() {
        return groupShapeIndex;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public int getPageOrientation() {
        return pageOrientation;
    }
}
