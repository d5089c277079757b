package com.soldara.jiraxporter.commons.document.builder.api.mapping.manager;

import com.soldara.jiraxporter.commons.document.builder.impl.common.utils.XporterDocumentUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * This class manages the issueMap, sharedVariables and clauseIssues , also maps and shared variables giving an easy
 * access to them in other places.
 * </p>
 * <br />
 *
 */
public class MappingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(MappingManager.class);

    private Map<String, Object> issueMap;

    private Map<String, Object> sharedVariables;

    private Map<String, Map<String, Map<String, Object>>> clauseIssues;

    /**
     * The two-argument form starts with an empty, mutable clause tree, so addToClauseIssues can be
     * called at once.
     */
    public MappingManager(Map<String, Object> issueMap, Map<String, Object> sharedVariables) {
        this.issueMap = issueMap;
        this.sharedVariables = sharedVariables;
        this.clauseIssues = new HashMap<>();
    }

    public MappingManager(Map<String, Object> issueMap, Map<String, Object> sharedVariables,
            Map<String, Map<String, Map<String, Object>>> clauseIssues) {
        this.issueMap = issueMap;
        this.sharedVariables = sharedVariables;
        this.clauseIssues = clauseIssues;
    }

    /**
     * Lookup order: a non-null shared variable wins over the issue map, so an iteration value set
     * through updateValue hides an issue field of the same key.
     */
    @SuppressWarnings("unchecked")
    public Object getValue(String key) {
        LOGGER.debug("Loading value for key: {}", key);
        if (sharedVariables != null && sharedVariables.get(key) != null) {
            LOGGER.debug("Returning value:{}", sharedVariables.get(key));
            return sharedVariables.get(key);
        }
        if (issueMap != null) {
            LOGGER.debug("Returning value: {}", issueMap.get(key));
            if (issueMap.get(key) != null) {
                return issueMap.get(key);
            }
            // Adding workaround to checking for values present inside issuetable clause
            if (Objects.nonNull(issueMap.get("Issues"))
                    && !((List<Object>) issueMap.get("Issues")).isEmpty()
                    && Objects.nonNull(((Map<String, Object>) ((List<Object>) issueMap.get("Issues")).get(0)).get(key))) {
                return ((Map<String, Object>) ((List<Object>) issueMap.get("Issues")).get(0)).get(key);
            }
        }
        // A key mapped to null is treated the same as a missing key.
        LOGGER.debug("Returning null...");
        return null;
    }

    /**
     * update value on iterations scenarios
     * 
     * @param key
     * @param value
     */
    public void updateValue(String key, Object value) {
        LOGGER.debug("Updateing variable: {} value: {}", key, value);
        sharedVariables.put(key, value);
    }

    /**
     * Returns a new map, so changes to it do not reach the manager. Shared variables are copied
     * last, so they overwrite issue fields with the same key. This matches the precedence in
     * getValue, except that here a null shared value also overwrites.
     */
    public Map<String, Object> getMergedMapping() {
        Map<String, Object> resultMap = new HashMap<>();
        if (issueMap != null) {
            resultMap.putAll(issueMap);
        }
        if (sharedVariables != null) {
            resultMap.putAll(sharedVariables);
        }
        return resultMap;
    }

    public Map<String, Object> getIssueMap() {
        return issueMap;
    }

    /**
     * Returns the current tree of nested maps containing the issues/filters previously run in the current
     * page/template.
     * 
     * @return {@link Map}&lt;{@link String}, {@link Map}&lt;{@link String}, {@link Map}&lt;{@link String},
     *         {@link Object}&gt;&gt;&gt; <br>
     *         &emsp; {@link String} - The name of the variable/filter <br>
     *         &emsp;&emsp; {@link Map}&lt;{@link String}, {@link Map}&lt;{@link String}, {@link Object}&gt;&gt; - The
     *         issue rows from the filter before processing of duplicates. <br>
     *         &emsp;&emsp; &emsp;{@link String} - The row number <br>
     *         &emsp;&emsp; &emsp;{@link Map}&lt;{@link String}, {@link Object}&gt; - One individual row with the
     *         fields from the filter<br>
     *         &emsp;&emsp; &emsp;&emsp; {@link String} - The field name from the filter<br>
     *         &emsp;&emsp; &emsp;&emsp; {@link Object} - The value of the field<br>
     * 
     */
    public Map<String, Map<String, Map<String, Object>>> getClauseIssues() {
        return clauseIssues;
    }

    /**
     * Sets the list of nested maps that contain all the filter information of the current page.
     * 
     * @param clauseIssues
     *            {@link Map}&lt;{@link String}, {@link Map}&lt;{@link String}, {@link Object}&gt;&gt; - The issue
     *            variables before processing duplicates of the current filter<br>
     *            &emsp; {@link String} - The row number<br>
     *            &emsp; {@link Map}&lt;{@link String}, {@link Object}&gt; - A map that contains all the entries/fields
     *            for a single row<br>
     *            &emsp;&emsp; {@link String} - The field name<br>
     *            &emsp;&emsp; {@link Object} - The value for the given field<br>
     */
    public void setClauseIssues(Map<String, Map<String, Object>> clauseIssues) {
        XporterDocumentUtils.setClauseIssues(clauseIssues, this.issueMap);
    }

    /**
     * Adds a filter to the current tree of nested maps that contain all previous filter information of the current
     * page.
     * 
     * @param variableName
     *            {@link String} - The name of the current variable associated with the given
     *            {@link Map}&lt;{@link String}, {@link Map}&lt;{@link String}, {@link Object}&gt;&gt;
     * @param issues
     *            {@link Map}&lt;{@link String}, {@link Map}&lt;{@link String}, {@link Object}&gt;&gt; - The issue
     *            rows from the filter before processing of duplicates. <br>
     *            &emsp; {@link String} - The row number <br>
     *            &emsp; {@link Map}&lt;{@link String}, {@link Object}&gt; - One individual row with the fields from
     *            the filter<br>
     *            &emsp;&emsp; {@link String} - The field name from the filter<br>
     *            &emsp;&emsp; {@link Object} - The value of the field<br>
     */
    public void addToClauseIssues(String variableName, Map<String, Map<String, Object>> issues) {
        // A second filter with the same variable name replaces the earlier rows.
        this.clauseIssues.put(variableName, issues);
    }

}
