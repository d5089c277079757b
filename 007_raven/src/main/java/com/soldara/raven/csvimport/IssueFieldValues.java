/*
 * Holds the field values of one group of CSV rows, keyed by mapping field with repeats allowed,
 * together with the group's external id and its test steps. Steps arrive as raw maps through
 * addStepValue, can have list delimiters rewritten to commas, and are converted into
 * InternalTestStepValueBean objects on demand.
 */
package com.soldara.raven.csvimport;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.SearchableField;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.soldara.raven.beans.InternalTestStepValueBean;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class IssueFieldValues {

    private static final String SEPARATOR = ",";

    private String externalId;
    /**
     * A ListMultimap keeps every value of a repeated key in insertion order, and get on an unknown
     * key returns an empty list rather than null.
     */
    private final ListMultimap<String, String> valuesByField = ArrayListMultimap.create();
    private final List<InternalTestStepValueBean> internalStepValues = Lists.newArrayList();
    private final List<CSVTestStepValueBean> csvStepValues = Lists.newArrayList();

    private IssueFieldValues() {
    }

    /**
     * Pairs keys and values by position, so values needs at least as many entries as keys. Extra
     * values are ignored, and a repeated key collects all of its values.
     */
    public IssueFieldValues(final List<String> keys, final List<String> values) {
        this();
        for (int i = 0; i < keys.size(); i++) {
            valuesByField.put(keys.get(i), values.get(i));
        }
    }

    /**
     * A null multimap leaves the instance empty.
     */
    public IssueFieldValues(final Multimap<String, String> multimap) {
        this();
        if (null != multimap) {
            valuesByField.putAll((Multimap) multimap);
        }
    }

    public boolean hasSystemSearchableField(final String searchField) {
        // Compares the given name with the ids of Jira's system searchable fields and gives false
        // for null, although the field set is fetched even in that case.
        final Set<SearchableField> systemSearchableFields = ComponentAccessor.getFieldManager().getSystemSearchableFields();
        if (searchField == null) return false;
        for (SearchableField searchableField : systemSearchableFields) {
            if (searchField.equals(searchableField.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both getters return the live list view for the key, so changing the returned list changes
     * this object.
     */
    public List<String> getValues(final String key) {
        return valuesByField.get(key);
    }

    public List<String> getMappedValues(String key) {
        return valuesByField.get(key);
    }

    public Multimap<String, String> getValuesMap() {
        return valuesByField;
    }

    public Set<String> getFieldNames() {
        return this.valuesByField.keySet();
    }

    public Collection<String> getAllValues() {
        return this.valuesByField.values();
    }

    public String getExternalId() {
        return this.externalId;
    }

    public void setExternalId(final String externalId) {
        this.externalId = externalId;
    }

    public void addStepValue(Map<String, Object> stepValue) {
        CSVTestStepValueBean testStepValueBean = new CSVTestStepValueBean(stepValue);
        testStepValueBean.updateReplacedCustomFields();
        this.csvStepValues.add(testStepValueBean);
    }

    public List<CSVTestStepValueBean> getCsvStepValues() {
        return csvStepValues;
    }

    public void replaceDelimiterValues(String listDelimiter) {
        csvStepValues.stream()
                .map(CSVTestStepValueBean::getCustomFieldsValue)
                .forEach(map -> replaceInValue(map, listDelimiter));
    }

    /**
     * Every value becomes a string in which each occurrence of the delimiter is replaced by a
     * comma. With ";" the value "a;b;c" becomes "a,b,c", and a non-string value such as 5 becomes
     * "5".
     */
    private void replaceInValue(Map<String, Object> toReplace, final String listDelimiter) {
        toReplace.replaceAll((k, v) -> v.toString().replace(listDelimiter, SEPARATOR));
    }

    /**
     * Each call replaces the stored list with a fresh conversion of all CSV steps, so every step
     * appears once.
     */
    public List<InternalTestStepValueBean> getInternalStepValues() {
        final List<InternalTestStepValueBean> stepValues = toInternalStepValues();
        // The returned list is the internal one, so a later call clears and refills a list that a
        // caller may already hold.
        this.internalStepValues.clear();
        this.internalStepValues.addAll(stepValues);
        return this.internalStepValues;
    }

    private List<InternalTestStepValueBean> toInternalStepValues() {
        return csvStepValues
                .stream()
                .map(csvStep -> new InternalTestStepValueBean(csvStep.getCustomFieldsValue(), csvStep.getAttachments()))
                .collect(Collectors.toList());
    }
}
