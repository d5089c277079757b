/*
 * Answers JQL requests from the document generator for one fixed user: counting matches, finding a
 * saved filter's JQL, and fetching issues mapped to the child fields of JQLIssues[...] mapping
 * fields. Both search methods run between JiraThreadLocalUtil preCall and postCall, so the
 * thread-local setup is undone even when the search throws. The mapping fields are copied at
 * construction and used by every mapping call.
 */
package com.soldara.raven.document.generator.engine.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.resolver.JqlResolver;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.service.document.generator.IssueFetcher;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class JqlIssueResolver implements JqlResolver {
    private static final Logger logger = Logger.getLogger(JqlIssueResolver.class);
    private static final String KEY_FIELD_NAME = "Key";
    private static final String JQL_ISSUES_PREFIX = "JQLIssues[";

    private final IssueSearcher issueSearcher;
    private final SearchService searchService;
    private final SearchRequestManager searchRequestManager;
    private final ApplicationUser user;
    private final IssueFetcher issueFetcher;
    private final Set<MappingField> mappingFields;
    private final JiraThreadLocalUtil threadLocalUtil;

    public JqlIssueResolver(IssueSearcher issueSearcher, SearchService searchService
            , SearchRequestManager searchRequestManager, ApplicationUser user, JiraThreadLocalUtil threadLocalUtil,
                            IssueFetcher issueFetcher, Set<MappingField> mappingFields){
        this.issueSearcher = issueSearcher;
        this.searchService = searchService;
        this.searchRequestManager = searchRequestManager;
        this.user = user;
        this.threadLocalUtil = threadLocalUtil;
        this.issueFetcher = issueFetcher;
        this.mappingFields = new HashSet<>(mappingFields);
    }

    @Override
    public Map<String, Map<String, Object>> getIssuesMapping(String jqlQuery, ProcessParameters applicationArguments) {
        threadLocalUtil.preCall();
        try{
            Set<MappingField> fields = getJqlChildFields(mappingFields);
            // Key is always requested because it is the map key used in the collect below.
            fields.add(new MappingField(KEY_FIELD_NAME));


            List<Map<String, Object>> result = this.issueFetcher.getMappedIssuesByQuery(jqlQuery, user, fields, true,
                    applicationArguments.getExportProgressInfo().getProcessId(), true, Collections.emptyMap()
            );

            return result
                    .stream()
                    .collect(Collectors.toMap(x -> x.get(KEY_FIELD_NAME).toString(), x -> x, (x, y) -> x, LinkedHashMap::new));
        }
        finally{
            threadLocalUtil.postCall(logger);
        }

    }

    @Override
    public long count(String jqlQuery){
        threadLocalUtil.preCall();
        try{

            SearchService.ParseResult parseResult = searchService.parseQuery(user, jqlQuery);

            if (!parseResult.isValid()) {
                logger.error("Error parsing jqlQuery: "+jqlQuery);
                logger.error("Errors found: "+parseResult.getErrors().getErrorMessages());
                return 0L;
            }

            long amountIssues = 0;

            try {
                amountIssues = issueSearcher.count(parseResult.getQuery(), user);
                logger.debug(amountIssues + " Issues found by JQL query: " + jqlQuery);
            } catch (SearchException ex) {
                logger.error("Unable to resolve JQL Query: " + jqlQuery, ex);
                return 0L;
            }

            return amountIssues ;
        }
        finally{
            threadLocalUtil.postCall(logger);
        }
    }




    @Override
    public Optional<String> getJqlStatement(String filterName){
        String result;
        logger.debug("Getting the JQL Statement of filter: " + filterName);

        //try by filter name
        try {
            result =  searchRequestManager.getOwnedSearchRequestByName(user, filterName.trim()).getQuery().getQueryString();
        } catch (Exception ex) {
            logger.debug("Unable to resolve the filter [" + filterName + "]", ex);

            try {
                //Try to get filter by id
                result = searchRequestManager.getSearchRequestById(user, Long.valueOf(filterName.trim())).getQuery().getQueryString();

            } catch (Exception ex2) {
                logger.error("Unable to resolve the filter [" + filterName + "]", ex2);
                return Optional.empty();
            }

        }

        return Optional.of(result);
    }

    /**
     * Takes every mapping field whose name contains "JQLIssues[" anywhere and merges all of their
     * children into one set, so a child listed under two such fields appears once.
     */
    private Set<MappingField> getJqlChildFields(Set<MappingField> mappingFields){
        return mappingFields
                .stream()
                .filter(field -> field.getFieldName().contains(JQL_ISSUES_PREFIX))
                .flatMap(it -> it.getChildren().stream())
                .collect(Collectors.toSet());
    }
}
