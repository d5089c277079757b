/*
 * Recreates, during a Jira project import, the link between a test plan issue and a saved filter
 * for each backup row, but only when the enterprise service check passes. handleEntity first
 * resolves the row's issue through the shared issue mappings. It then turns the old filter id into
 * a new search request id, either from a cached named mapper or by matching filter JSON, held in
 * another named mapper, against the owner's filters. Finally it creates the record and stores its
 * old-to-new id. Rows that are created are counted in importedCount, which endTable reports and
 * resets, so endTable belongs after all rows of the table.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.atlassian.jira.imports.project.mapper.ProjectImportIdMapper;
import com.atlassian.jira.imports.project.mapper.SimpleProjectImportIdMapperImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.google.gson.Gson;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.TestPlanFilter;
import com.soldara.raven.repository.dynamictestplan.TestPlanFilterRepository;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestPlanFilter.class)
@RavenComponent
public class TestPlanFilterImport extends AbstractEntityImport {

    private static final Logger log = LoggerFactory.getLogger(TestPlanFilterImport.class);

    /**
     * Name of the named id mapper that receives old test plan filter ID to new record ID pairs;
     * the middle part comes from TableNameSingleton for TestPlanFilter.
     */
    static final String testPlanFilterMapperName = "com.soldara.plugins.xray"
            + TableNameSingleton.getInstance().getTableName(TestPlanFilter.class) + "-new-test-plan-filter-mapper";

    /**
     * Named mapper that caches old FILTER_ID to resolved search request id, so a filter shared by
     * several rows is matched from JSON only once.
     */
    static final String searchRequestMapperName = "com.soldara.plugins.xraynew-search-request-mapper";

    private final IssueManager issueManager;
    private final SearchRequestManager searchRequestManager;
    private final UserManager userManager;
    private final TestPlanFilterRepository testPlanFilterRepository;
    private final I18nHelper i18nHelper;
    /**
     * Number of rows created for the current table; it rises only after the repository returns a
     * filter, and endTable sets it back to zero.
     */
    private final AtomicLong importedCount = new AtomicLong();
    private final EnterpriseService enterpriseService;

    public TestPlanFilterImport(IssueManager issueManager, SearchRequestManager searchRequestManager,
                                UserManager userManager, TestPlanFilterRepository testPlanFilterRepository,
                                I18nHelper i18nHelper, EnterpriseService enterpriseService) {
        super(TestPlanFilter.class);
        this.issueManager = issueManager;
        this.searchRequestManager = searchRequestManager;
        this.userManager = userManager;
        this.testPlanFilterRepository = testPlanFilterRepository;
        this.i18nHelper = i18nHelper;
        this.enterpriseService = enterpriseService;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> entityValues) throws ParseException, AbortImportException {

        // Outside the enterprise check every row is ignored, and endTable applies the same check,
        // so no result line is added either.
        if (!enterpriseService.isXrayEnterprise()) {
            return;
        }

        if (!handlesEntity(entityName)) {
            return;
        }

        // Whatever safeCast cannot give as a Long becomes null; ID, ISSUE_ID and FILTER_ID are
        // required below, while a null LAST_MODIFIED is passed on to create unchanged.
        Long id = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
        Long issueId = ClassUtil.safeCast(entityValues.get("ISSUE_ID"), Long.class).orElse(null);
        Long filterId = ClassUtil.safeCast(entityValues.get("FILTER_ID"), Long.class).orElse(null);
        Long lastModified = ClassUtil.safeCast(entityValues.get("LAST_MODIFIED"), Long.class).orElse(null);

        if (id != null && issueId != null && filterId != null) {
            // Per old filter id, this mapper holds a JSON text with the filter's owner key, name
            // and query rather than a plain id.
            ProjectImportIdMapper searchRequestsMapper = projectImportMapper.getNamedIdMapper(
                    "com.soldara.plugins.xray-search-requests");
            ProjectImportIdMapper newSearchRequestMapper = projectImportMapper.getNamedIdMapper(searchRequestMapperName);

            // The cache mapper is created lazily and registered under its name, so later rows
            // fetch this same instance.
            if(newSearchRequestMapper == null){
                newSearchRequestMapper = new SimpleProjectImportIdMapperImpl();

                projectImportMapper.putNamedIdMapper(searchRequestMapperName, newSearchRequestMapper);
            }
            String mappedRequestJson = searchRequestsMapper.getMappedId(String.valueOf(filterId));

            //skip when the issue is not part of the imported project or the filter has no mapped data
            if (!issueMapping.containsIssue(issueId.toString()) || StringUtils.isEmpty(mappedRequestJson)) {
                return;
            }

            // The old issue id becomes a key and then the issue in the target instance; a missing
            // issue ends the row without any log.
            final String issueKey = issueKeyMapper.getIssueKeyForId(String.valueOf(issueId));
            final Issue issue = issueManager.getIssueObject(issueKey);
            if (issue == null) {
                return;
            }

            // A cached entry wins: once a row with FILTER_ID 300 has resolved to search request
            // 12000, a later row with FILTER_ID 300 reads "12000" here and skips the JSON lookup.
            Long searchRequestId = Optional.ofNullable(newSearchRequestMapper.getMappedId(String.valueOf(filterId))).map(Long::valueOf).orElse(null);
            if(searchRequestId == null){
                //look up the filter by the owner, name and query stored in the mapped JSON
                final Map requestData = new Gson().fromJson(mappedRequestJson, Map.class);

                // The owner key in the JSON must resolve to a user here; if getUserByKey gives
                // null the Optional stays empty and the row is logged and dropped.
                Optional<ApplicationUser> author = Optional.ofNullable(requestData.get("user")).map(user -> (String)user)
                        .map(userManager::getUserByKey);

                if(!author.isPresent()){
                    log.error("Error creating Test Plan Filter. Filter author {} has not been imported or does not exist", requestData.get("user"));
                    return;
                }

                // Optional.map turns a null from getOwnedSearchRequestByName into empty, and the
                // filter step keeps the match only when its query string equals the stored
                // "request" text exactly.
                Optional<SearchRequest> searchRequest = Optional.ofNullable(requestData.get("name")).map(name -> (String)name)
                        .map(name -> searchRequestManager.getOwnedSearchRequestByName(author.get(), name))
                        .filter(req -> req.getQuery().getQueryString().equals(requestData.get("request")));

                if(searchRequest.isPresent()){
                    searchRequestId = searchRequest.get().getId();
                    storeMappedId(searchRequestMapperName, filterId, searchRequestId);
                }
            }

            if(searchRequestId == null){
                log.error("Error getting the mapped Filter. Old Id {}", filterId);
                return;
            }

            TestPlanFilter filter = testPlanFilterRepository.create(issue.getId(), searchRequestId, lastModified);
            if(filter == null){
                log.error("Error creating Test Plan Filter. Old Id {}", id);
                return;
            }

            // Counted only after a create that returned a filter, so the reported number leaves
            // out every skipped or failed row.
            importedCount.incrementAndGet();

            storeMappedId(testPlanFilterMapperName, id, filter.getID());
        } else {
            log.error("Incorrect entry: {}, {}, {}", id, issueId, filterId);
        }
    }

    @Override
    public void endTable(String entityName) {
        if (!enterpriseService.isXrayEnterprise()) {
            return;
        }

        if (!handlesEntity(entityName)) {
            return;
        }

        // Adds one result line with this table's count, then zeroes it so a later run of the same
        // instance starts again from zero.
        importResults.addResult(importedCount.get(), i18nHelper.getText("raven-import-results-test-plan-filters"));
        importedCount.set(0);
    }
}
