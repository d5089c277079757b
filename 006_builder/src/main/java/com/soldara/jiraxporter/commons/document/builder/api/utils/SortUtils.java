package com.soldara.jiraxporter.commons.document.builder.api.utils;

import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ForModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sorting of iterated data by the "sortby" option of a template: a comma separated list of field
 * names, each optionally followed by ASC or DESC.
 */
public final class SortUtils {

    private SortUtils() {
    }

    /**
     * The fields to sort by, in order, each with true for ascending.
     */
    public static Map<String, Boolean> getSortBy(String sortBy) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        if (sortBy == null) {
            return result;
        }
        for (String part : sortBy.split(",")) {
            // Splits on whitespace, so "Created desc" gives the field and its direction. Any words
            // after the second are ignored.
            String[] words = part.trim().split("\\s+");
            if (words.length == 0 || words[0].isEmpty()) {
                continue;
            }
            // Any word other than DESC, misspelled ones included, sorts ascending. "Created desc,
            // Key" gives {Created=false, Key=true}.
            boolean ascending = words.length < 2 || !"desc".equalsIgnoreCase(words[1]);
            // A repeated field keeps its first position and takes the last direction.
            result.put(words[0], ascending);
        }
        return result;
    }

    /**
     * Sorts the rows in place.
     */
    public static void sortList(List<Map<String, Object>> list, Map<String, Boolean> sortBy) {
        if (list == null || sortBy == null || sortBy.isEmpty()) {
            return;
        }
        list.sort(comparator(sortBy));
    }

    /**
     * Sorts the rows of a for statement, kept in the fields of the data being processed.
     */
    public static void sortMap(ForModel forModel, long count, DataProcessingModel dataProcessing) {
        sortRows(dataProcessing.getFields(), forModel.getSortBy(), count, forModel.getExpression());
    }

    public static void sortMap(Map<String, Object> fields, Map<String, Boolean> sortBy, int count, String expression,
            ProcessParameters processParameters) {
        sortRows(fields, sortBy, count, expression);
    }

    public static void sortMap(Map<String, Object> fields, Map<String, Boolean> sortBy, long count, String expression,
            ProcessParameters processParameters) {
        sortRows(fields, sortBy, count, expression);
    }

    /**
     * The rows of a collection are kept flat, under keys such as "Comments[0].Body" for the count
     * expression "CommentsCount". The rows are sorted and written back under their new indexes.
     */
    private static void sortRows(Map<String, Object> fields, Map<String, Boolean> sortBy, long count,
            String expression) {
        // Fewer than two rows are already in order.
        if (fields == null || sortBy == null || sortBy.isEmpty() || expression == null || count < 2) {
            return;
        }
        String prefix = collectionName(expression);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String rowPrefix = prefix + "[" + i + "].";
            Map<String, Object> row = new HashMap<>();
            // Every row scans all fields, so the cost is rows times fields.
            Iterator<Map.Entry<String, Object>> entries = fields.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, Object> entry = entries.next();
                if (entry.getKey().startsWith(rowPrefix)) {
                    row.put(entry.getKey().substring(rowPrefix.length()), entry.getValue());
                    // Removed before writing back; a row lacking a field would otherwise keep the
                    // old row's value at that index.
                    entries.remove();
                }
            }
            // An index with no keys still yields an empty row, whose fields compare as null.
            rows.add(row);
        }
        rows.sort(comparator(sortBy));
        for (int i = 0; i < rows.size(); i++) {
            for (Map.Entry<String, Object> entry : rows.get(i).entrySet()) {
                fields.put(prefix + "[" + i + "]." + entry.getKey(), entry.getValue());
            }
        }
    }

    private static String collectionName(String expression) {
        String name = expression.trim();
        int equals = name.indexOf('=');
        if (equals >= 0) {
            name = name.substring(equals + 1).trim();
        }
        int countIndex = name.lastIndexOf("Count");
        // "Comments = CommentsCount" gives "Comments". The last "Count" is cut, so
        // "CountriesCount" gives "Countries". An expression that is only "Count" is kept whole.
        return countIndex > 0 ? name.substring(0, countIndex) : name;
    }

    private static Comparator<Map<String, Object>> comparator(Map<String, Boolean> sortBy) {
        Comparator<Map<String, Object>> result = null;
        for (Map.Entry<String, Boolean> field : sortBy.entrySet()) {
            // Each lambda captures its own entry, so every comparator reads its own field.
            Comparator<Map<String, Object>> byField = (a, b) -> compareValues(a.get(field.getKey()), b.get(field.getKey()));
            if (!field.getValue()) {
                // Reversing the whole field comparator also moves nulls first for a descending
                // field.
                byField = byField.reversed();
            }
            result = result == null ? byField : result.thenComparing(byField);
        }
        return result;
    }

    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            // Null sorts after any value, and two nulls are equal.
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        BigDecimal numberA = toNumber(a);
        BigDecimal numberB = toNumber(b);
        // Numbers compare by value, so "9" comes before "10". Any other pair compares as
        // lower-case text.
        if (numberA != null && numberB != null) {
            return numberA.compareTo(numberB);
        }
        return a.toString().toLowerCase(Locale.ROOT).compareTo(b.toString().toLowerCase(Locale.ROOT));
    }

    private static BigDecimal toNumber(Object value) {
        try {
            // BigDecimal compareTo ignores scale, so "2.0" and "2" sort as equal.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
