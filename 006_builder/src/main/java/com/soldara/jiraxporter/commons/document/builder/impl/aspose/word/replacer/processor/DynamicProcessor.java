/*
 * Builds a Word document from a template and a data model, and expands loop blocks inside a
 * template. The first process method renders the template once per record, or once when there is
 * no list of records, through a StaticProcessor and joins the results into one target document,
 * with page breaks where a record's break value changes. The second process method and
 * processAggregator run per loop node: they snapshot the fields, push loop state on the shared
 * DataProcessingModel, clone the node model for each item and have the DocumentProcessor process
 * its children, then pop the loop state and restore the fields. Break and continue flags on the
 * DocumentProcessor control the item loops, and both methods reset the flags before returning.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.CompositeNode;
import com.aspose.words.ControlChar;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Node;
import com.aspose.words.NodeCollection;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.format.XporterBreakPageType;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.MultiMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.api.utils.SortUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ForModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.IfModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicProcessor implements IProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicProcessor.class);

    /**
     * Shared processor that supplies the current builder for page-break nodes and tracks sections.
     * The loop methods also take a DocumentProcessor argument, and their calls are split between
     * that argument and this field.
     */
    private DocumentProcessor documentProcessor;

    /**
     * Shared mutable model: setFields, setData and the add/remove loop calls change it in place,
     * so each call leaves state here for the next one.
     */
    private DataProcessingModel dataProcessing;

    public DynamicProcessor(DocumentProcessor documentProcessor, DataProcessingModel dataProcessing) {
        this.documentProcessor = documentProcessor;
        this.dataProcessing = dataProcessing;
    }

    /**
     * Picks one of three cases: an empty data map gives one pass with an empty field map; a first
     * entry whose value is a List gives one pass per map in every entry; any other value gives one
     * pass using the whole data map as fields. An XporterInterruptException is rethrown. Any other
     * exception is logged, and the unmodified template is returned.
     */
    @Override
    public Document process(Document docTemplate, ProcessParameters processParameters, ExportProgressInfo epi) throws XporterInterruptException {
        try {
            LOGGER.debug("Start processing static document.");

            // Stays a blank new document unless some pass passes the header rule or produces text.
            Document docTarget = new Document();

            StaticProcessor staticProcessor = new StaticProcessor(dataProcessing);

            // Checked once on the template, because every pass renders a clone of that same
            // template.
            boolean hasHeaderFooter = documentProcessor.documentHasHeaderFooter(docTemplate);
            String lastBreakValue = "";

            boolean isAutomatedReport = false;

            if (dataProcessing.getData().isEmpty()) {
                isAutomatedReport = true;
            }

            if (isAutomatedReport) {

                epi.setTotalIssues(1);

                Map<String, Object> fakeFields = new HashMap<>();

                LOGGER.debug("Processing document.");
                Document docProcessing = (Document) docTemplate.deepClone(true);
                dataProcessing.setFields(fakeFields);
                staticProcessor.setDataProcessing(dataProcessing);
                docProcessing = staticProcessor.process(docProcessing, processParameters, epi);

                // A result is kept when the template has a header or footer with mappings but no
                // issue content there, even if its body text is empty. Otherwise it is kept only
                // when it has text.
                if (hasHeaderFooter &&
                        !documentProcessor.existIssuesInHeaderFooter(docTemplate) &&
                        documentProcessor.existSomeMappingsInHeader(docTemplate)) {
                    docTarget = docProcessing;
                } else if (docProcessing.getText().length() > 0) {
                    docTarget = docProcessing;
                }
            } else if (dataProcessing.getData().entrySet().iterator().next().getValue() instanceof List) {
                boolean isFirstTime = true;
                for (Map.Entry<String, Object> entry : dataProcessing.getData().entrySet()) {
                    // Reset for each entry, so the progress total reflects only the current
                    // entry's list size.
                    epi.setTotalIssues(((List) entry.getValue()).size());
                    int index = 0;
                    for (Map<String, Object> mapping : (List<Map<String, Object>>) entry.getValue()) {
                        epi.setCurrentIssue(index++);
                        boolean hasPageBreak;
                        // A break goes before a record only after some record has been placed and
                        // only when its break value differs from the previous record's. For
                        // example, with Projects and keys A, A, B, a break goes only before the
                        // third record. With the default option every value is "", so no break is
                        // ever inserted.
                        if (!isFirstTime &&
                                !lastBreakValue.equals(getBreakTypeValue(processParameters.getBreakPageType(), mapping))) {
                            insertPageBreak(docTarget);
                            hasPageBreak = true;
                        } else {
                            hasPageBreak = false;
                        }

                        // Each record starts from an unprocessed copy, so replacements made for
                        // one record never reach the next.
                        Document docProcessing = (Document) docTemplate.deepClone(true);
                        dataProcessing.setFields(mapping);
                        staticProcessor.setDataProcessing(dataProcessing);
                        docProcessing = staticProcessor.process(docProcessing, processParameters, epi);

                        if (hasHeaderFooter &&
                                !documentProcessor.existIssuesInHeaderFooter(docTemplate) &&
                                documentProcessor.existSomeMappingsInHeader(docTemplate)) {
                            if (isFirstTime) {
                                docTarget = docProcessing;
                                isFirstTime = false;
                            } else {
                                // With a mapped header, the whole rendered document is appended
                                // with its own sections. Body-only results are instead spliced in
                                // after the target's last body node, below.
                                docTarget.appendDocument(docProcessing, 1);
                            }
                        } else if (docProcessing.getText().length() > 0) {
                            if (isFirstTime) {
                                docTarget = docProcessing;
                                isFirstTime = false;
                            } else {
                                Node actualLastNode = getLastNode(docTarget);
                                String text = actualLastNode.getText();

                                boolean hasImagesInTheLastNode = false;
                                // If the last node is not a CompositeNode, the cast fails, the
                                // failure is logged, and the node is treated as having no images.
                                try {
                                    hasImagesInTheLastNode = Arrays.stream(((CompositeNode) actualLastNode).getChildNodes().toArray()).anyMatch(node1 -> node1.getNodeType() == NodeType.SHAPE);
                                } catch (ClassCastException ex) {
                                    LOGGER.debug("Could not cast node type {} to CompositeNode", NodeType.getName(actualLastNode.getNodeType()), ex);
                                }

                                Node lastNode;
                                // A trailing node is dropped only if four things hold: its text is
                                // empty once form feeds are removed, no break was just inserted,
                                // it has a previous sibling, and it holds no shape. In that case
                                // the insertion anchors on the sibling. A lone page-break
                                // paragraph added for this record therefore survives, because
                                // hasPageBreak is true.
                                if ((text.replace("\f", "").length() == 0) && !hasPageBreak && actualLastNode.getPreviousSibling() != null && !hasImagesInTheLastNode) {
                                    lastNode = actualLastNode.getPreviousSibling();
                                    actualLastNode.remove();
                                } else {
                                    lastNode = actualLastNode;
                                }

                                documentProcessor.insertDocument(lastNode, docProcessing);
                            }
                        }
                        // Recorded for every record, even one whose output was discarded, so the
                        // next comparison uses it.
                        lastBreakValue = getBreakTypeValue(processParameters.getBreakPageType(), mapping);
                    }
                }
            } else {
                // A non-list value means the data map itself is one record.
                epi.setTotalIssues(1);

                Document docProcessing = (Document) docTemplate.deepClone(true);
                dataProcessing.setFields(dataProcessing.getData());
                staticProcessor.setDataProcessing(dataProcessing);
                docProcessing = staticProcessor.process(docProcessing, processParameters, epi);

                if (hasHeaderFooter &&
                        !documentProcessor.existIssuesInHeaderFooter(docTemplate) &&
                        documentProcessor.existSomeMappingsInHeader(docTemplate)) {
                    docTarget = docProcessing;
                } else if (docProcessing.getText().length() > 0) {
                    docTarget = docProcessing;
                }
            }

            LOGGER.debug("End processing static document.");
            return docTarget;
        } catch (XporterInterruptException ex) {
            LOGGER.error(ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return docTemplate;
        }
    }

    /**
     * Expands one loop node. If the first data entry holds a list, it optionally sorts and filters
     * that list. It then processes a cloned node model for each map and adds page breaks between
     * items. Otherwise it wraps the single data map in an "Issues" list and processes it once. In
     * both cases it ends by resetting flags, popping loop state and restoring the field snapshot.
     */
    public void process(DocumentProcessor docProcessor, ProcessingNodeModel pnm, XporterBreakPageType pageBreakOption) throws XporterInterruptException {
        if (!pnm.isToIgnore()) {
            LOGGER.debug("Start processing dynamic document.");

            // Copy of the fields before the loop. It is restored at the end so that per-item
            // fields do not reach content after the loop.
            Map<String, Object> fieldsAux = new HashMap<>(dataProcessing.getFields());
            String lastBreakValue = "";
            // Paired with removeForObjects below. Leaving the loop through the break flag still
            // reaches that call.
            dataProcessing.addForObjects();
            Node lastNode = pnm.getNode();
            documentProcessor.setLastNodeStringForIssues(pnm);

            Map.Entry<String, Object> entry = dataProcessing.getData().entrySet().iterator().next();

            int bulkIssueIndex = 0;
            if (entry.getValue() instanceof List) {
                List<Map<String, Object>> objects = (List<Map<String, Object>>) entry.getValue();

                if (this.isForIssuesWithSortBy(pnm)) {
                    // After sorting, each original map gets BulkIssueIndex set to its position in
                    // the sorted list, counting from 0. The loop below overwrites that on per-item
                    // copies with the position after filtering.
                    SortUtils.sortList(objects, ((ForModel) pnm.getStatementData()).getSortBy());

                    AtomicInteger index = new AtomicInteger(0);
                    objects.forEach(issueMap -> issueMap.put("BulkIssueIndex", index.getAndIncrement()));
                }

                if (this.isForIssuesWithFilter(pnm)) {
                    // Each map is resolved by its own MultiMappingProcessor against that map and
                    // the local variables. A map is kept only when the resolved text parses as
                    // true, ignoring case. An invalid filter resolves to "" and drops the map.
                    // Filtering builds a new list and leaves the source list as it was.
                    String filterString = XporterBuilderUtils.getAttributeValue("filter", ((ForModel) pnm.getStatementData()).getExpression());
                    objects = objects.stream().filter(issueMap -> {
                        MultiMappingProcessor multiMappingProcessor = new MultiMappingProcessor(filterString,
                                new MappingManager(issueMap, dataProcessing.getLocalVars()),
                                documentProcessor.getDataProcessing().getComponentContainer());
                        String conditionResolved;
                        try {
                            conditionResolved = multiMappingProcessor.preResolve(filterString).toString();
                        } catch (InvalidFilterException e) {
                            LOGGER.error("Invalid Filter {}", e.getFilter(), e);
                            conditionResolved = "";
                        }
                        return Boolean.parseBoolean(conditionResolved);
                    }).collect(Collectors.toList());
                }

                for (Map<String, Object> toCopy : objects) {
                    // The copy lets each pass set its own index without touching the source map.
                    // If filtering keeps 3 of 5 maps, the copies get indexes 0, 1 and 2.
                    Map<String, Object> mapping = new HashMap<>(toCopy);
                    mapping.put("BulkIssueIndex", bulkIssueIndex);
                    docProcessor.updateDataProcessing(mapping);
                    ProcessingNodeModel pnmProcessing = pnm.deepClone();
                    docProcessor.processChildren(pnmProcessing);

                    // The current section is reset only when the loop is not inside a table, a
                    // shape or a single line.
                    if (!(dataProcessing.isInTable() || dataProcessing.isInShape() || dataProcessing.isInSameLine())) {
                        documentProcessor.setCurrentSection(pnm.getSectionIndex());
                    }

                    // No break follows the last item. Break values are compared against the
                    // next item's value.
                    if (bulkIssueIndex != objects.size() - 1 &&
                            checkPageBreak(getBreakTypeValue(pageBreakOption, mapping), pageBreakOption, objects.get(bulkIssueIndex + 1), pnmProcessing)) {
                        insertPageBreakNode();
                    }

                    lastBreakValue = getBreakTypeValue(pageBreakOption, mapping);
                    bulkIssueIndex++;

                    // A break flag set while processing this item's children ends the loop. A
                    // continue flag is only cleared, so the next item starts normally.
                    if (docProcessor.getIsToBreak()) {
                        break;
                    }
                    if (docProcessor.isToContinue()) {
                        docProcessor.setIsToContinue(false);
                    }
                }
            } else {
                // The data map itself gains BulkIssueIndex 0 and BulkIssuesCount 1. It is then
                // wrapped as the single item of an "Issues" list, which replaces the model's data
                // and stays in place after return.
                dataProcessing.getData().put("BulkIssueIndex", bulkIssueIndex);
                dataProcessing.getData().put("BulkIssuesCount", 1);

                List<Map<String, Object>> listContext = new ArrayList<>();
                listContext.add(dataProcessing.getData());
                Map<String, Object> data = new HashMap<>();
                data.put("Issues", listContext);
                dataProcessing.setData(data);
                docProcessor.updateDataProcessing(dataProcessing.getData());
                ProcessingNodeModel pnmProcessing = pnm.deepClone();
                docProcessor.processChildren(pnmProcessing);

                // lastBreakValue is still "" here, so a break is added when this record's break
                // value is non-empty and the filter rule allows it. The new break paragraph then
                // becomes the anchor for the processed children.
                if (checkPageBreak(lastBreakValue, pageBreakOption, dataProcessing.getData(), pnmProcessing)) {
                    lastNode = insertPageBreakNode();
                }

                pnm.addNewChildren(pnmProcessing.getChildren());

                // Processed children are placed here only at aggregator level 0, that is, when not
                // inside an aggregator loop.
                if (documentProcessor.getDataProcessing().getForAggregatorLevel() == 0) {
                    docProcessor.addProcessedChildren(pnmProcessing, lastNode, true);
                }
                if (docProcessor.isToContinue()) {
                    docProcessor.setIsToContinue(false);
                }
            }

            // Cleared here so that a break inside this loop does not also stop an enclosing loop,
            // which checks the same flag.
            docProcessor.setIsToBreak(false);
            dataProcessing.removeForObjects();
            docProcessor.updateDataProcessing(fieldsAux);
            LOGGER.debug("End processing dynamic document.");
        }
    }

    /**
     * Iterates the list stored in data under the key taken from the node's expression. For each
     * item, data becomes a one-entry map from that key to the item's "<key>.issues" value, and the
     * item becomes the fields. For example, key Components reads "Components.issues". The previous
     * data and fields are restored afterwards.
     */
    public void processAggregator(DocumentProcessor docProcessor, ProcessingNodeModel pnm, XporterBreakPageType pageBreakOption) throws XporterInterruptException {
        if (!pnm.isToIgnore()) {
            LOGGER.debug("Start processing dynamic document.");

            Map<String, Object> fieldsAux = new HashMap<>(dataProcessing.getFields());
            Map<String, Object> oldData = dataProcessing.getData();
            dataProcessing.addForAggregator();
            ProcessingNodeModel pnmProcessing;
            documentProcessor.setLastNodeStringForIssues(pnm);

            String aggregatorType = getCorrectFieldsToIterate(pnm);

            // A null or empty key skips iteration, but the loop state is still popped and the data
            // and fields are restored.
            if (null != aggregatorType && !"".equals(aggregatorType)) {
                for (Map<String, Object> aggregatorItem : ((List<Map<String, Object>>) dataProcessing.getData().get(aggregatorType))) {

                    Map<String, Object> tempIssuesforProcessing = new HashMap<>();
                    tempIssuesforProcessing.put(aggregatorType, aggregatorItem.get(aggregatorType + ".issues"));
                    docProcessor.getDataProcessing().setData(tempIssuesforProcessing);
                    docProcessor.updateDataProcessing(aggregatorItem);
                    pnmProcessing = pnm.deepClone();
                    docProcessor.processChildren(pnmProcessing);
                    pnm.addNewChildren(pnmProcessing.getChildren());
                    if (docProcessor.getIsToBreak()) {
                        break;
                    }
                    if (docProcessor.isToContinue()) {
                        docProcessor.setIsToContinue(false);
                    }
                }
            }
            docProcessor.setIsToBreak(false);
            dataProcessing.removeForAggregator();
            dataProcessing.setData(oldData);
            docProcessor.updateDataProcessing(fieldsAux);
            LOGGER.debug("End processing dynamic document.");
        }
    }

    /**
     * Returns false when the two break values are equal. For a filtered loop written with the
     * "#{for" prefix, the result follows the validity of the first child's IfModel. Otherwise it
     * returns true. In the list loop, lastBreakValue is the current item's value and mappings is
     * the next item, so keys A-1 and A-2 under Issues give true unless the filter rule applies.
     */
    private boolean checkPageBreak(String lastBreakValue, XporterBreakPageType pageBreakOption, Map<String, Object> mappings, ProcessingNodeModel pnm) {
        LOGGER.debug("Start checkPageBreak.");
        if (lastBreakValue.equals(getBreakTypeValue(pageBreakOption, mappings))) {
            LOGGER.debug("This issue has same break value of previous issue, no page break should be inserted.");
            return false;
        }

        if (this.isForIssuesWithFilter(pnm) && this.isHashtagFor(pnm)) {
            // Expects the cloned node's first child to carry an IfModel. Any other statement type
            // fails the cast.
            IfModel currentFilterIf = (IfModel) pnm.getChildren().get(0).getStatementData();
            boolean currentFilter = currentFilterIf.isValid();
            if (!currentFilter) {
                LOGGER.debug("Filter is not valid, no page break should be inserted as current issue isn't being printed.");
                return false;
            } else {
                LOGGER.debug("Filter is valid, page break should be inserted as current issue is being printed.");
                return true;
            }
        } else {
            LOGGER.debug("For issues without filter, page break should be inserted as current issue is being printed.");
            return true;
        }
    }

    private boolean isForIssuesWithFilter(ProcessingNodeModel pnm) {
        if (pnm.getStatementData() instanceof ForModel) {
            return ((ForModel) pnm.getStatementData()).isFilter();
        }

        return false;
    }

    private boolean isHashtagFor(ProcessingNodeModel pnm) {
        if (pnm.getStatementData() instanceof ForModel) {
            return ((ForModel) pnm.getStatementData()).getOriginalExpression().startsWith("#{for");
        }
        return false;
    }

    private boolean isForIssuesWithSortBy(ProcessingNodeModel pnm) {
        if (pnm.getStatementData() instanceof ForModel) {
            return ((ForModel) pnm.getStatementData()).getSortBy() != null;
        }

        return false;
    }

    /**
     * Builds a paragraph holding a page-break run in the current builder's document. It adds the
     * paragraph after the last body child of section 0 and returns what addNodeAfterNoRef returns.
     * If appending the run fails, the error is logged and the paragraph is still added without the
     * run.
     */
    public Node insertPageBreakNode() {
        LOGGER.debug("Start insertPageBreak.");
        Run pageBreakRun = new Run(documentProcessor.getCurrentBuilder().getDocument(), ControlChar.PAGE_BREAK);
        Paragraph paragraph = new Paragraph(documentProcessor.getCurrentBuilder().getDocument());
        try {
            paragraph.appendChild(pageBreakRun);
        } catch (Exception e) {
            LOGGER.error("Error inserting page break mode.", e);
        }

        return documentProcessor.addNodeAfterNoRef(documentProcessor.getCurrentBuilder().getDocument().getSections().get(0).getBody().getLastChild(), paragraph);
    }

    /**
     * Places the builder on the last non-bookmark body node before inserting the break. Any
     * failure is logged and swallowed, leaving the document without the break.
     */
    public void insertPageBreak(Document document) {
        try {
            LOGGER.debug("Start insertPageBreak.");
            DocumentBuilder builder = new DocumentBuilder(document);
            builder.moveTo(getLastNode(document));
            // break type 1: page break
            builder.insertBreak(1);
            LOGGER.debug("End insertPageBreak.");
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }


    /**
     * If no other node remains, or the body is empty, this falls back to the body's last child.
     */
    private Node getLastNode(Document document) {
        NodeCollection nodes = document.getLastSection().getBody().getChildNodes();
        // last body child, skipping bookmark starts and ends
        return Stream.of(nodes.toArray())
                .filter(node -> node.getNodeType() != NodeType.BOOKMARK_START && node.getNodeType() != NodeType.BOOKMARK_END)
                .reduce((first, second) -> second)
                .orElse(document.getLastSection().getBody().getLastChild());
    }

    /**
     * Reads the record field named for the option. Projects prefers "Project.Key" and falls back
     * to "ProjectKey". If the chosen field is absent, toString throws a NullPointerException.
     */
    private String getBreakTypeValue(XporterBreakPageType breakType, Map<String, Object> fields) {
        LOGGER.debug("Start getBreakTypeValue.");
        switch (breakType) {
            case Components:
                LOGGER.debug("PageBreakType: Compoments.");
                return fields.get("Components").toString();
            case Issues:
                LOGGER.debug("PageBreakType: Issues.");
                return fields.get("Key").toString();
            case IssueTypes:
                LOGGER.debug("PageBreakType: IssueTypes.");
                return fields.get("IssueTypeName").toString();
            case Projects:
                LOGGER.debug("PageBreakType: Projects.");
                return Optional.ofNullable(fields.get("Project.Key")).orElse(fields.get("ProjectKey")).toString();
            default:
                LOGGER.debug("PageBreakType: Default or Never.");
                return "";
        }
    }

    /**
     * Matches "&{for", then any number of "name =" pairs, then a word, a closing brace and
     * optional carriage returns. Group 3 is that final word, so "&{for x = Components}" gives
     * "Components". No match gives "". A statement that is not a ForModel fails the cast.
     */
    public String getCorrectFieldsToIterate(ProcessingNodeModel pnm) {
        String filtersValue;
        Pattern pattern = Pattern.compile("&\\{for ((\\w*\\s*)=\\s*)*(\\w*)}(\\r)*");
        Matcher forIssuesMatcher = pattern.matcher(((ForModel) pnm.getStatementData()).getOriginalExpression());
        if (forIssuesMatcher.find()) {
            filtersValue = null != forIssuesMatcher.group(3) ? forIssuesMatcher.group(3) : "";
        } else {
            filtersValue = "";
        }
        return filtersValue;
    }
}
