/*
 * Names the basic and advanced filter tabs and reads the active one from a JSON string of dynamic
 * filter options. Missing, blank, malformed or unknown input yields an empty Optional instead of
 * an exception.
 */
package com.soldara.raven.rest.internal.filter;

import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum FilterTab {

    BASIC, ADVANCED;

    private static final Logger logger = LoggerFactory.getLogger(FilterTab.class);

    public static final String ACTIVE_TAB_TAG = "activeTab";

    /**
     * Matches case-insensitively, so "advanced" or "Advanced" gives ADVANCED. A null or unknown
     * name gives empty.
     */
    public static Optional<FilterTab> getByName(String nameToSearch) {
        return Stream.of(FilterTab.values())
                .filter(filtertab -> StringUtils.equalsIgnoreCase(filtertab.name(), nameToSearch))
                .findAny();
    }

    /**
     * For example, {"activeTab":"basic"} gives BASIC. Null or blank input stops before any
     * parsing, and an object without activeTab gives empty.
     */
    public static Optional<FilterTab> getActiveTab(final String selectedDynamicFilterOptions) {
        // The JSONObject constructor throws JSONException for text that is not a JSON object. The
        // catch logs the raw options and returns empty.
        try {
            return Optional.ofNullable(selectedDynamicFilterOptions)
                    .filter(StringUtils::isNotBlank)
                    .map(JSONObject::new)
                    .filter(json -> json.has(ACTIVE_TAB_TAG))
                    .map(json -> json.getString(ACTIVE_TAB_TAG))
                    .flatMap(FilterTab::getByName);
        } catch (final JSONException e) {
            logger.error("Dynamic Filter options doesn't have the expected format!", e);
            logger.error("Dynamic Filter options: {}", selectedDynamicFilterOptions);
            return Optional.empty();
        }
    }

}
