/*
 * Renders chosen fields of a Jira issue into a map from field id to the field's standard JSON
 * data, in two passes. The first pass covers orderable fields visible in the issue's field layout
 * for its project and issue type. The second covers the navigable fields available to the
 * logged-in user, skipping ids the first pass already produced. Both lists are merged and indexed
 * by field id, and createRepresentation then takes each field's standard data value. Requested ids
 * that match no field, or whose field yields no JSON, are left out of the result.
 */
package com.soldara.raven.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.ProjectSystemField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.RestAwareField;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.collect.CollectionBuilder;
import com.google.common.collect.Maps;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueFieldRepresentationBuilderImpl implements IssueFieldRepresentationBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(IssueFieldRepresentationBuilderImpl.class);

    private final FieldLayoutManager fieldLayoutManager;
    private final FieldManager fieldManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    public IssueFieldRepresentationBuilderImpl(
            FieldLayoutManager fieldLayoutManager,
            FieldManager fieldManager,
            JiraAuthenticationContext jiraAuthenticationContext
    ) {
        this.fieldLayoutManager = fieldLayoutManager;
        this.fieldManager = fieldManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @Override
    public Map<String, Object> buildIssueRepresentation(Issue issue, List<String> fields) {
        // The requested ids are only checked with contains, so their order and any duplicates do
        // not change the result.
        return createRepresentation(createFieldsData(issue, fields));
    }

    private Map<String, Object> createRepresentation(Map<String, FieldData> fieldsMap) {
        Map<String, Object> representation = new HashMap<>();
        for (Map.Entry<String, FieldData> data : fieldsMap.entrySet()) {
            FieldData fieldData = data.getValue();
            Object object = fieldData.getStandardData().getData();
            // Keyed by field id, so the result has one entry per rendered field, and each value
            // comes from JsonData.getData.
            representation.put(fieldData.field.getId(), object);
        }
        return representation;
    }

    private Map<String, FieldData> createFieldsData(Issue issue, List<String> fields) {
        //get data from OrderableField
        List<FieldData> fieldData = createFieldsDataFromOrderable(issue, fields);

        //get data from NavigableField
        List<String> fieldsIdList = fieldData.stream()
                .map(fData -> fData.field.getId())
                .collect(Collectors.toList());

        // Passing the ids from the first pass keeps any field id from appearing in both lists.
        List<FieldData> fDataList = createFieldsDataFromNavigable(issue, fieldsIdList, fields);
        // Maps.uniqueIndex throws IllegalArgumentException on a repeated id, so the exclusion in
        // the navigable pass is needed for this merge to succeed.
        fieldData.addAll(fDataList);

        //create single map for all data!
        return Maps.uniqueIndex(fieldData, (f) -> f.field.getId());
    }

    /**
     * Retrieves field data from the various form fields of an issue
     * We only care for issue fields that are visible on view screen layout
     *
     * @return List with all essential data from the issue fields
     */
    private List<FieldData> createFieldsDataFromOrderable(Issue issue, List<String> fields) {

        // Each layout item is paired with its orderable field, so the item is still at hand for
        // getJsonFromIssue after filtering on the field. Items without an orderable field, or
        // whose id was not requested, are dropped.
        return fieldLayoutManager.getFieldLayout(issue)
                .getVisibleLayoutItems(issue.getProjectObject(), CollectionBuilder.list(issue.getIssueTypeId()))
                .stream()
                .map((fieldLayoutItem) -> new AbstractMap.SimpleEntry<>(fieldLayoutItem, fieldLayoutItem.getOrderableField()))
                .filter((entry) -> {
                    Field field = entry.getValue();
                    return field!=null && fields.contains(field.getId());
                })
                .map((entry) -> {
                    FieldLayoutItem item = entry.getKey();
                    Field field = entry.getValue();
                    if(field instanceof RestAwareField){
                        Optional<FieldJsonRepresentation> fieldJsonRepresentation = getRepresentationForFields(item, field, issue);
                        if(fieldJsonRepresentation.isPresent()) {
                            return createFieldData(field, fieldJsonRepresentation.get());
                        }
                    }
                    // Reached when the field is not RestAwareField or gave no standard data. The
                    // null is removed by the filter that follows.
                    LOG.debug("OrderableField '{}' not rendered in JSON", field.getId());
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private Optional<FieldJsonRepresentation> getRepresentationForFields(FieldLayoutItem item, Field field, Issue issue){
        try {
            // Any exception from rendering is logged at debug and treated as no value, so one
            // failing field does not stop the others.
            FieldJsonRepresentation fieldJsonRepresentation = ((RestAwareField)field)
                    .getJsonFromIssue(issue, true, item);
            // A representation without standard data counts as empty, because createRepresentation
            // reads getStandardData().getData() for every kept field.
            JsonData data = fieldJsonRepresentation != null ? fieldJsonRepresentation.getStandardData() : null;
            if (data != null) {
                return Optional.of(fieldJsonRepresentation);
            }
        }catch (Exception ex){
            LOG.debug("Cannot get value from RestAwareField '{}'", field.getId(), ex);
        }
        return Optional.empty();
    }

    /**
     * Retrieves field data from the various form fields of an issue based on the Navigable Fields
     *
     * @return List with all essential data from the issue fields
     */
    private List<FieldData> createFieldsDataFromNavigable(Issue issue,List<String> orderableIdsList, List<String> fields) {
        //fields already read from OrderableFields are skipped here
        Set<NavigableField> navigableFields = null;
        try {
            // If the available fields cannot be read, this pass adds nothing, while the orderable
            // results are still returned.
            navigableFields = fieldManager.getAvailableNavigableFields(jiraAuthenticationContext.getLoggedInUser());
        } catch (FieldException e) {
            return Collections.emptyList();
        }
        return navigableFields.stream()
                //filter out fields that were already read from OrderableField
                .filter((navField) -> {
                    String fieldId = navField.getId();
                    // A field passes only if it is RestAwareField, was not already rendered, was
                    // requested, and is either not orderable or a project system field. Other
                    // orderable fields are left to the layout-based pass.
                    return navField instanceof RestAwareField
                            && !orderableIdsList.contains(fieldId)
                            && fields.contains(fieldId)
                            && (!(navField instanceof OrderableField) || isSpecialField(navField));
                })
                //create field data
                .map((field) -> {
                    FieldJsonRepresentation fieldJsonRepresentation = ((RestAwareField)field)
                            .getJsonFromIssue(issue, true, null);
                    if (fieldJsonRepresentation == null || fieldJsonRepresentation.getStandardData() == null) {
                        return null;
                    }
                    return createFieldData(field, fieldJsonRepresentation);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private FieldData createFieldData(Field field, FieldJsonRepresentation representation) {
        return new FieldData(field, representation);
    }

    /**
     * The project field is the only orderable field let through the navigable pass, and only when
     * the layout pass did not already render it.
     */
    private boolean isSpecialField(final NavigableField navigableField) {
        return navigableField instanceof ProjectSystemField;
    }


    /**
     * Pairs a field with its rendered JSON, so the id and the standard data travel together until
     * the final map is built.
     */
    private static class FieldData {

        private final Field field;
        private final FieldJsonRepresentation representation;

        public FieldData(Field field, FieldJsonRepresentation representation) {
            this.field = field;
            this.representation = representation;
        }

        /**
         * Throws NullPointerException if the representation is null; both passes check this
         * before building.
         */
        JsonData getStandardData() {
            return this.representation.getStandardData();
        }
    }

}
