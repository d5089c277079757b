package com.soldara.raven.rest.internal;

import com.atlassian.jira.issue.search.SearchRequest;
import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The saved filters (Jira search requests) the reports and gadgets refer to.
 */
public class SavedFilterResource {

    /**
     * A saved filter as the filter pickers show it: its id and name.
     */
    @DoNotObfuscate
    public static class FilterSearchBean {

        @JsonProperty
        private final Long id;
        @JsonProperty
        private final String name;

        /**
         * Copies the id and name when built, so later changes to the search request do not show in
         * the bean. The field names are the JSON keys.
         */
        public FilterSearchBean(SearchRequest searchRequest) {
            this.id = searchRequest.getId();
            this.name = searchRequest.getName();
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
