package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

import com.aspose.words.Document;
import com.aspose.words.DocumentProperty;
import com.aspose.words.Node;
import com.aspose.words.NodeType;
import com.aspose.words.Section;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.BasicMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Document helpers of the word builder.
 */
public final class AsposeWordUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsposeWordUtils.class);

    private AsposeWordUtils() {
    }

    /**
     * The section holding the node, the node itself when it is a section, or null.
     */
    public static Section findSectionByNode(Node node) {
        if (node == null) {
            return null;
        }
        if (node.getNodeType() == NodeType.SECTION) {
            return (Section) node;
        }
        // A node that is not inside any section gives null.
        return (Section) node.getAncestor(NodeType.SECTION);
    }

    /**
     * The section that follows, or null for the last one.
     */
    public static Section findNextSection(Section section) {
        Node next = section.getNextSibling();
        // Siblings that are not sections are passed over, so only a real section, or null, is
        // returned.
        while (next != null && next.getNodeType() != NodeType.SECTION) {
            next = next.getNextSibling();
        }
        return (Section) next;
    }

    /**
     * Gives the section now holding the node the text columns its template section had.
     */
    public static void applySectionColumns(ProcessingNodeModel pnm) {
        Section section = findSectionByNode(pnm.getNode());
        // Only templates with more than one column are restored. A count of 0 or 1 leaves the
        // section as it is, and an equal count is not written again.
        if (section != null && pnm.getSectionColumnsCount() > 1
                && section.getPageSetup().getTextColumns().getCount() != pnm.getSectionColumnsCount()) {
            section.getPageSetup().getTextColumns().setCount(pnm.getSectionColumnsCount());
        }
    }

    /**
     * Resolves the mappings written in the built-in document properties (title, subject, ...).
     */
    public static void resolveProperties(Document document, Map<String, Object> data,
            DataProcessingModel dataProcessing) {
        for (DocumentProperty property : document.getBuiltInDocumentProperties()) {
            String value = String.valueOf(property.getValue());
            // Properties without "${" or "%{" are left as they are. A null value reads as "null",
            // so it is skipped.
            if (!value.contains("${") && !value.contains("%{")) {
                continue;
            }
            try {
                // Unlike the cells builder, the document's local variables are visible to the
                // properties.
                MappingManager mappingManager = new MappingManager(data, dataProcessing.getLocalVars());
                property.setValue(new BasicMappingProcessor(value, mappingManager,
                        dataProcessing.getComponentContainer()).preResolve(value).toString());
            } catch (Exception e) {
                // A failing property is logged and the rest are still resolved.
                LOGGER.error("Unable to resolve the document property {}", property.getName(), e);
            }
        }
    }
}
