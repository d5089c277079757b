/*
 * Parses dynamic-filter request data and checks test runs against it.
 * extractTestRunFieldFromRequest turns a JSON filter description into a flat field-to-value map.
 * parseExecutedBy, parseBeginDate and parseEndDate turn request values into a user set and
 * DynamicFilterDateBean criteria. isExecutedByUser, isInsideDateCriteria and
 * containsOverallComment then test a TestRun or its date against those criteria, each treating a
 * missing or empty criterion as a match.
 */
package com.soldara.raven.util;

import com.atlassian.core.util.DateUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.soldara.raven.beans.DynamicFilterDateBean;
import com.soldara.raven.model.TestRun;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicFilterTestRunUtil {

    private static final Logger logger = LoggerFactory.getLogger(DynamicFilterTestRunUtil.class);

    private static final String VALUE = "value";
    private static final String BASIC = "basic";
    private static final String ID = "id";

    // Date field key suffixes
    private static final String PREVIOUS = ":previous";
    private static final String NEXT = ":next";
    private static final String AFTER = ":after";
    private static final String BEFORE = ":before";


    private DynamicFilterTestRunUtil() {
        // Util class does not need to be instantiated
    }

    /**
     * Splits a comma-separated user list into a set of trimmed names: " alice, bob,,alice " gives
     * {"alice","bob"}. Blank or null input gives an empty set.
     */
    public static Set<String> parseExecutedBy(String executedByString) {
        if (StringUtils.isBlank(executedByString)) {
            return Collections.emptySet();
        }
        return Stream.of(StringUtils.split(executedByString, ','))
                .filter(StringUtils::isNotBlank)
                .map(StringUtils::trim)
                .collect(Collectors.toSet());
    }

    /**
     * Matching is by the resolved user's name, not by the stored key. A null run never matches,
     * while an empty or null filter set matches every run.
     */
    public static boolean isExecutedByUser(TestRun testRun, Set<String> executedBy) {
        if (testRun == null) {
            return false;
        }
        if (CollectionUtils.isEmpty(executedBy)) {
            return true;
        }
        // A run with no user key matches only when the set holds the unassigned marker string. A
        // key that resolves to no user falls to the inner orElse and gives false.
        return Optional.ofNullable(testRun.getUser())
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .map(UserUtil::getUserByKey)
                .map(optionalUser -> optionalUser.map(ApplicationUser::getName)
                        .map(executedBy::contains)
                        .orElse(false)
                )
                .orElseGet(
                    () -> executedBy.contains("\u241eunassigned\u241e")
                );
    }

    /**
     * Collects entries whose key contains the begin-date field name followed by a colon, such as
     * that name plus ":previous", and lets parseDates turn their suffixes into one date filter. A
     * null or empty map gives an empty Optional.
     */
    public static Optional<DynamicFilterDateBean> parseBeginDate(Map<String, String> allParams) {
        if (MapUtils.isEmpty(allParams)) {
            return Optional.empty();
        }
        final Map<String, String> beginDates = allParams.entrySet().stream()
                .filter(entry -> entry.getKey().contains(TestExecFilterProps.TESTRUN_BEGIN_DATE.getName() + ':'))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return parseDates(TestExecFilterProps.TESTRUN_BEGIN_DATE, beginDates);
    }

    /**
     * Works like parseBeginDate, but for keys built from the end-date field name.
     */
    public static Optional<DynamicFilterDateBean> parseEndDate(Map<String, String> allParams) {
        if (MapUtils.isEmpty(allParams)) {
            return Optional.empty();
        }
        final Map<String, String> endDates = allParams.entrySet().stream()
                .filter(entry -> entry.getKey().contains(TestExecFilterProps.TESTRUN_END_DATE.getName() + ':'))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return parseDates(TestExecFilterProps.TESTRUN_END_DATE, endDates);
    }

    /**
     * A missing filter accepts any date, and a missing test date fails any filter that is present.
     * Only the first criterion present is checked, in the order in-range, between, more-than,
     * within-the-last. A bean with none of them accepts everything.
     */
    public static boolean isInsideDateCriteria(DynamicFilterDateBean filterDate, Date testDate) {
        if (filterDate == null) {
            return true;
        }
        if (testDate == null) {
            return false;
        }

        Optional<DateUtils.DateRange> inRange = filterDate.getInRange();
        Optional<DateUtils.DateRange> dateBetween = filterDate.getDateBetween();
        Optional<Date> moreThan = filterDate.getMoreThan();
        Optional<Date> withinTheLast = filterDate.getWithinTheLast();

        if (inRange.isPresent()) {
            return isInRange(inRange.get(), testDate);
        } else if (dateBetween.isPresent()) {
            return isInRange(dateBetween.get(), testDate);
        } else if (moreThan.isPresent()) {
            // Inclusive: the test date must fall on or before the bean's date.
            return moreThan.get().compareTo(testDate) >= 0;
        } else if (withinTheLast.isPresent()) {
            // Inclusive: the test date must fall on or after the bean's date.
            return withinTheLast.get().compareTo(testDate) <= 0;
        }

        return true;
    }

    /**
     * The trimmed search text is matched case-insensitively against the comment after its wiki
     * markup is rendered to plain text. A blank search matches any non-null run, and a blank
     * comment never matches a non-blank search.
     */
    public static boolean containsOverallComment(TestRun testRun, String substring) {
        if (testRun == null) {
            return false;
        }
        if (StringUtils.isBlank(substring)) {
            return true;
        }

        final String comment = StringUtils.trim(testRun.getComment());
        if (StringUtils.isBlank(comment)) {
            return false;
        }

        return StringUtils.containsIgnoreCase(TextUtils.renderWikiFieldToText(comment), substring.trim());
    }

    /**
     * Reads the "basic" object only when "activeTab" equals "basic", ignoring case. It keeps each
     * field object that passes validateBasicField and whose id is in fieldIds, then maps them
     * through parseFieldsJson. Malformed JSON, a missing key or a non-object entry throws inside
     * the try and is logged. Those cases give an empty map, the same result as blank input or
     * another active tab.
     */
    public static Map<String, String> extractTestRunFieldFromRequest(final String filterProperties, final Set<String> fieldIds) {
        if (StringUtils.isBlank(filterProperties) || CollectionUtils.isEmpty(fieldIds)) {
            return Collections.emptyMap();
        }

        try {
            final Optional<JSONObject> basicFiltersObj = Optional.of(filterProperties)
                    .filter(StringUtils::isNotBlank)
                    .map(JSONObject::new)
                    .filter(json -> StringUtils.equalsIgnoreCase(json.getString("activeTab"), BASIC))
                    .map(json -> json.getJSONObject(BASIC))
                    .filter(fields -> CollectionUtils.isNotEmpty(fields.keySet()));

            if (basicFiltersObj.isPresent()) {
                final Set<JSONObject> fields = basicFiltersObj.get().keySet().stream()
                        .map(k -> basicFiltersObj.get().getJSONObject(k))
                        .filter(DynamicFilterTestRunUtil::validateBasicField)
                        .filter(j -> fieldIds.contains(j.getString(ID)))
                        .collect(Collectors.toSet());

                return parseFieldsJson(fields);
            }
        } catch (Exception e) {
            logger.error("Error while parsing Dynamic Filter options", e);
        }
        return Collections.emptyMap();
    }

    /**
     * Date fields are keyed by their "elementName" property and all other fields by their id, with
     * each value flattened by parseJsonArray. When two fields produce the same key, the one
     * iterated later overwrites the earlier.
     */
    private static Map<String, String> parseFieldsJson(Collection<JSONObject> basicFields) {
        final Map<String, String> result = Maps.newHashMapWithExpectedSize(CollectionUtils.size(basicFields));
        for (JSONObject basicField : basicFields) {
            String value = basicField.get(VALUE).toString();
            String fieldName = basicField.getString(ID);

            final Boolean isDate = TestExecFilterProps.findByName(fieldName)
                    .map(TestExecFilterProps::isDateField)
                    .orElse(Boolean.FALSE);

            if (isDate) {
                fieldName = basicField.getString("elementName");
            }
            result.put(fieldName, parseJsonArray(value));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Flattens a JSON array of primitives into a comma-joined string. JSON nulls, blanks, nested
     * arrays or objects and the literal text "null" are dropped, so ["a", null, "", "b"] gives
     * "a,b". A value that is not an array, or fails to parse, is returned unchanged.
     */
    private static String parseJsonArray(final String value) {
        try {
            final JsonElement jsonElement = new JsonParser().parse(value);

            if (!jsonElement.isJsonArray()) {
                return value;
            }

            final JsonArray jsonArray = jsonElement.getAsJsonArray();
            if (jsonArray == null) {
                return value;
            }

            return StreamSupport.stream(jsonArray.spliterator(), false)
                    .filter(JsonElement::isJsonPrimitive)
                    .map(JsonElement::getAsString)
                    .filter(StringUtils::isNotBlank)
                    .filter(e -> !StringUtils.equalsIgnoreCase(e, "null"))
                    .collect(Collectors.joining(","));

        } catch (JsonSyntaxException e) {
            return value;
        }
    }

    /**
     * A field is usable only when its id is non-null, non-blank and not the text "null", and its
     * value key is present and not JSON null. The value itself may still be empty.
     */
    private static boolean validateBasicField(final JSONObject fieldJson) {
        final boolean hasId = Optional.ofNullable(fieldJson)
                .filter(json -> json.has(ID) && !json.isNull(ID))
                .map(json -> json.getString(ID))
                .filter(StringUtils::isNotBlank)
                .filter(id -> !StringUtils.equalsIgnoreCase(id, "null"))
                .isPresent();

        final boolean hasValue = Optional.ofNullable(fieldJson)
                .filter(json -> json.has(VALUE) && !json.isNull(VALUE))
                .isPresent();

        return hasId && hasValue;
    }

    /**
     * Picks the filter kind from which suffixed keys exist, in priority order: previous with next
     * gives in-range, before with after gives between, previous alone gives within-the-last, and
     * next alone gives more-than. A lone before or after key gives an empty Optional.
     */
    private static Optional<DynamicFilterDateBean> parseDates(TestExecFilterProps testExecFilter, Map<String, String> map) {
        final String key = testExecFilter.getName();

        if (map.containsKey(key + PREVIOUS) && map.containsKey(key + NEXT)) {
            return parseInRangeDate(map, key);
        } else if (map.containsKey(key + BEFORE) && map.containsKey(key + AFTER)) {
            return parseDateBetween(map, key);
        } else if (map.containsKey(key + PREVIOUS)) {
            return parseWithTheLastDate(map, key);
        } else if (map.containsKey(key + NEXT)) {
            return parseMoreThanDate(map, key);
        }
        return Optional.empty();
    }

    private static Optional<DynamicFilterDateBean> parseMoreThanDate(Map<String, String> map, String key) {
        return Optional.of(DynamicFilterDateBean.moreThan(map.get(key + NEXT).trim()));
    }

    private static Optional<DynamicFilterDateBean> parseWithTheLastDate(Map<String, String> map, String key) {
        return Optional.of(DynamicFilterDateBean.withinTheLast(map.get(key + PREVIOUS).trim()));
    }

    /**
     * Both bounds must pass JQL date validation, otherwise no filter is built. The after value is
     * passed to dateBetween as its first argument.
     */
    private static Optional<DynamicFilterDateBean> parseDateBetween(Map<String, String> map, String key) {
        final String after = map.get(key + AFTER).trim();
        final String before = map.get(key + BEFORE).trim();

        return (isDate(after) && isDate(before)) ?
                Optional.of(DynamicFilterDateBean.dateBetween(after, before))
                : Optional.empty();

    }

    private static Optional<DynamicFilterDateBean> parseInRangeDate(Map<String, String> map, String key) {
        return Optional.of(DynamicFilterDateBean.inRange(map.get(key + PREVIOUS).trim(), map.get(key + NEXT).trim()));
    }

    /**
     * Looks up the JqlDateSupport component on every call and accepts whatever date syntax it
     * validates.
     */
    private static boolean isDate(String date) {
        final JqlDateSupport jqlDateSupport = ComponentAccessor.getComponent(JqlDateSupport.class);
        return jqlDateSupport.validate(date);
    }

    /**
     * Both ends are inclusive, so a date equal to startDate or endDate counts as inside the range.
     */
    private static boolean isInRange(DateUtils.DateRange range, Date date) {
        final Date from = range.startDate;
        final Date to = range.endDate;
        return from.compareTo(date) <= 0 && to.compareTo(date) >= 0;
    }

}
