package com.soldara.raven.appmigration;

import com.soldara.raven.appmigration.export.ZipExportWriter;
import com.soldara.raven.appmigration.model.MigrationDataType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.TextNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shortens the long text values of an exported object until its JSON fits under the size limit of
 * one exported object.
 */
public final class ObjectTrimmer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectTrimmer.class);
    /**
     * Texts are never cut below this length, so the loop cannot run without end.
     */
    private static final int MIN_TEXT_LENGTH = 256;
    private static final String TRUNCATED = "...";

    private ObjectTrimmer() {
    }

    /**
     * The JSON of the trimmed object, or null when it cannot be serialized.
     */
    public static byte[] trim(MigrationDataType dataType, Object object) {
        // A new mapper is built on every call, so no mapper state is shared between calls.
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode tree = mapper.valueToTree(object);
            byte[] data = mapper.writeValueAsBytes(tree);
            int maxLength = longestText(tree);
            // The loop stops once the JSON is under the limit or the cut length reaches 256. In
            // the second case the result can still be at or over the limit. If no text is longer
            // than 256, nothing is shortened.
            while (data.length >= ZipExportWriter.MAX_OBJECT_SIZE && maxLength > MIN_TEXT_LENGTH) {
                // The cut length halves each pass but never drops below 256. A longest text of
                // 3000 gives 1500, 750, 375, then 256.
                maxLength = Math.max(MIN_TEXT_LENGTH, maxLength / 2);
                tree = shorten(tree, maxLength);
                data = mapper.writeValueAsBytes(tree);
            }
            return data;
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.error("Error trimming {} object", dataType.getKey(), e);
            return null;
        }
    }

    /**
     * Only text values count toward the length; field names and numbers do not.
     */
    private static int longestText(JsonNode node) {
        if (node.isTextual()) {
            return node.getTextValue().length();
        }
        int max = 0;
        for (JsonNode child : node) {
            max = Math.max(max, longestText(child));
        }
        return max;
    }

    private static JsonNode shorten(JsonNode node, int maxLength) {
        if (node.isTextual() && node.getTextValue().length() > maxLength) {
            // A cut text grows by the three marker characters. At 1500 a text becomes 1503 long,
            // and the next, shorter cut trims it again.
            return TextNode.valueOf(node.getTextValue().substring(0, maxLength) + TRUNCATED);
        }
        if (node.isObject()) {
            ObjectNode objectNode = (ObjectNode) node;
            List<String> names = new ArrayList<>();
            // The names are collected first so that fields are replaced without iterating the node
            // while it changes.
            objectNode.getFieldNames().forEachRemaining(names::add);
            for (String name : names) {
                objectNode.put(name, shorten(objectNode.get(name), maxLength));
            }
        } else if (node.isArray()) {
            ArrayNode arrayNode = (ArrayNode) node;
            for (int i = 0; i < arrayNode.size(); i++) {
                arrayNode.set(i, shorten(arrayNode.get(i), maxLength));
            }
        }
        // Objects and arrays are changed in place and returned themselves.
        return node;
    }
}
