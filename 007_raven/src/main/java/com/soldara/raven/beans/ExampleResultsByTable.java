/*
 * Groups example results by their example table index and answers counting and lookup queries over
 * those groups. The map is built once in the constructor, and negative table indexes fold into
 * table 0. getTestExampleResult translates a caller's index through mapExampleResultIndex, then
 * reads from all groups flattened into one list.
 */
package com.soldara.raven.beans;

import com.soldara.raven.model.TestExampleResult;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;

public class ExampleResultsByTable {
    private final Map<Integer, List<TestExampleResult>> exampleResults;

    public ExampleResultsByTable(final List<TestExampleResult> testExampleResults) {
        // groupingBy without a map factory gives a HashMap. The identity mapping leaves each group
        // as its results in input order. A null argument fails on stream().
        this.exampleResults = testExampleResults.stream()
                .collect(Collectors.groupingBy(this::getExamplesTableIndex, Collectors.mapping(result -> result, Collectors.toList())));
    }

    /**
     * Counts the distinct table indexes that have results, not the highest index.
     */
    public int getNumberOfExampleTables() {
        return exampleResults.size();
    }

    public int getTotalOfExampleResults() {
        return exampleResults.values().stream().mapToInt(Collection::size).sum();
    }

    @Nullable
    public List<TestExampleResult> getTestExampleResultsFromExampleTable(final int index) {
        // Returns null, not an empty list, for a table index with no results.
        return exampleResults.get(index);
    }

    public Optional<TestExampleResult> getTestExampleResult(final int index) {
        if (index < 0) {
            return Optional.empty();
        }
        // -1 is the not-found sentinel. Real results never collide with it, because mapped indexes
        // are at least 1.
        final int realExampleResultIndex = mapExampleResultIndex(index).orElse(-1);
        if (realExampleResultIndex == -1) {
            return Optional.empty();
        }
        final List<TestExampleResult> testExampleResultList = exampleResults.values().stream()
                .flatMap(Collection::stream).collect(Collectors.toList());
        if (realExampleResultIndex < testExampleResultList.size()) {
            return Optional.ofNullable(testExampleResultList.get(realExampleResultIndex));
        }
        return Optional.empty();
    }

    private Optional<Integer> mapExampleResultIndex(final int resultIndex) {

        int currentSize = 0;
        for (int i = 0; i < getNumberOfExampleTables(); ++i) {
            List<TestExampleResult> exampleTable = Optional.ofNullable(getTestExampleResultsFromExampleTable(i))
                    .orElseGet(Collections::emptyList);
            if (!CollectionUtils.isEmpty(exampleTable)) {
                // Counts size minus one per table and then shifts by i + 1. With tables 0 and 1 of
                // three results each, indexes 0 and 1 map to 1 and 2, index 2 maps to 4, and index
                // 4 or above finds nothing.
                currentSize += exampleTable.size() - 1;
                if (resultIndex < currentSize) {
                    return Optional.of(resultIndex + i + 1);
                }
            }
        }
        return Optional.empty();
    }


    private int getExamplesTableIndex(final TestExampleResult testExampleResult) {
        // Negative table indexes are grouped with table 0.
        return Math.max(testExampleResult.getTestExampleTableIndex(), 0);
    }
}
