/*
 * Turns Jira issues into field maps for document generation, either from a JQL query or from an
 * explicit source of issues. The query path counts the matches, then fetches and maps them 100 at
 * a time; the source path gathers issue IDs or keys from scope parameters or test repository
 * folders and handles them in partitions of 100. Both paths drop issues the export permission
 * service rejects. Unless a single page is requested, both raise process progress in steps that
 * never pass 10. When asked, they wrap the work in Jira's thread-local preCall and postCall.
 */
package com.soldara.raven.service.impl.document.generator;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.jira.web.bean.PagerFilter;
import com.google.common.collect.Iterables;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressStatus;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.document.generator.mapping.FieldMapperFactory;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.rest.internal.document.generator.beans.ProcessDetailBean;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.document.generator.ExportPermissionService;
import com.soldara.raven.service.document.generator.IssueFetcher;
import com.soldara.raven.service.document.generator.ProcessDeletionService;
import com.soldara.wrapper.IssueSearchResults;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.apache.log4j.Logger;

/**
 * @see IssueFetcher
 */
@RavenComponent
public class IssueMappingServiceImpl implements IssueFetcher {
    
    private static final Logger logger = Logger.getLogger(IssueMappingServiceImpl.class);
    /**
     * Held as a double so that count / PAGE_SIZE divides in floating point and can be rounded up;
     * it is cast to int where a page length is needed.
     */
    private static final double PAGE_SIZE = 100;
    /**
     * Scope parameter keys that the source path reads when no explicit keys are given.
     */
    private static final String EXPORT_SUB_FOLDERS_KEY = "exportSubFolders";
    private static final String ENTITY_KEY_KEY = "entityKey";
    private final JiraThreadLocalUtil threadLocalUtil;
    private final IssueSearcher issueSearcher;
    private final SearchService searchService;
    private final MappingManagerService mappingManagerService;
    private final ExportPermissionService exportPermissionService;
    private final ProcessDeletionService exportProgressService;
    private final IssueManager issueManager;
    private final TestRepositoryManager testRepositoryManager;
    
    public IssueMappingServiceImpl(JiraThreadLocalUtil threadLocalUtil,
                                   IssueSearcher issueSearcher,
                                   SearchService searchService,
                                   MappingManagerService mappingManagerService,
                                   ExportPermissionService exportPermissionService,
                                   ProcessDeletionService exportProgressService,
                                   IssueManager issueManager,
                                   TestRepositoryManager testRepositoryManager) {
        this.threadLocalUtil = threadLocalUtil;
        this.issueSearcher = issueSearcher;
        this.searchService = searchService;
        this.mappingManagerService = mappingManagerService;
        this.exportPermissionService = exportPermissionService;
        this.exportProgressService = exportProgressService;
        this.issueManager = issueManager;
        this.testRepositoryManager = testRepositoryManager;
    }
    
    /**
     * @see IssueFetcher#getMappedIssuesByQuery(String, ApplicationUser, Set, boolean, String, boolean, Map)
     */
    @Override
    public List<Map<String, Object>> getMappedIssuesByQuery(String jql,
                                                            ApplicationUser user,
                                                            Set<MappingField> fields,
                                                            final boolean shouldPreCallPostCall,
                                                            String processID,
                                                            boolean onePage,
                                                            Map<String, Object> scopeParameters) {
        
        // preCall and postCall set up and tear down Jira's thread-local state when this runs off a
        // request thread. postCall also runs when the query is invalid or the search fails.
        if (shouldPreCallPostCall) {
            this.threadLocalUtil.preCall();
        }
        
        // Parsing uses the given user; an invalid query skips all searching and returns an empty
        // list.
        final SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);
        
        List<Map<String, Object>> result = Collections.emptyList();
        
        if (parseResult.isValid()) {
            try {
                // Counts matches with the parsed query, as the given user.
                final float count = issueSearcher.count(parseResult.getQuery(), user);
                final double numPages = Math.ceil(count / PAGE_SIZE);
                final AtomicInteger accIncrement = new AtomicInteger(0);
                final int maxIterationSlots = 10;
                // Example: 250 matches give 3 pages and an increment of ceil(10 / 3) = 4, so
                // progress becomes 4, then 8, and the third page is skipped because 12 would
                // exceed the 10 slots.
                final int increment = (int) Math.ceil((double) 10 / numPages);
                
                // Page starts run 0, 100, 200 and so on, one per page; each page is fetched and
                // mapped in turn, and all results are joined in page order.
                result = IntStream.iterate(0, pageStart -> (int) (pageStart + PAGE_SIZE))
                        .limit((long) Math.ceil(count / PAGE_SIZE))
                        .boxed()
                        .flatMap(pageStart -> {
                            try {
                                // Progress is raised only while the next step keeps the total at
                                // or below 10, and never when onePage is set; a failed update is
                                // logged and the page is still mapped.
                                if(!onePage && accIncrement.get() + increment <= maxIterationSlots)
                                    exportProgressService.updateProgress(processID, accIncrement.addAndGet(increment), ExportProgressStatus.PROCESSING);
                            } catch (ProcessException e1) {
                                logger.error(e1.getMessage(), e1);
                            }
                            // Each page re-runs the original JQL string, not the parsed query.
                            return getMappedPage(pageStart, jql, fields, user, scopeParameters).stream();
                        })
                        .collect(Collectors.toList());
                
            } catch (SearchException e) {
                // A SearchException from counting leaves the result empty; errors inside a page
                // are handled in getMappedPage.
                logger.error(e.getMessage(), e);
            } finally {
                if (shouldPreCallPostCall) {
                    this.threadLocalUtil.postCall(logger);
                }
            }
        } else if (shouldPreCallPostCall) {
            this.threadLocalUtil.postCall(logger);
        }
        
        return result;
    }
    
    /**
     * Fetches one page-aligned window of up to 100 issues, keeps the exportable ones and maps each
     * with the requested fields. A SearchException is logged and gives an empty page, so the other
     * pages still contribute.
     */
    private List<Map<String, Object>> getMappedPage(int pageStart,
                                                    String jql,
                                                    Set<MappingField> mappingFields,
                                                    ApplicationUser user,
                                                    Map<String, Object> scopeParameters) {
        try {
            final IssueSearchResults searchResults = issueSearcher.search(jql,
                    user, PagerFilter.newPageAlignedFilter(pageStart, (int) PAGE_SIZE));
            
            List<Issue> issues = searchResults.getResults().stream()
                    .filter(exportPermissionService::isExportable)
                    .collect(Collectors.toList());
            
            // When any priority field is requested, a PrioritySequence field is added to the
            // caller's own set, so later pages and the caller see it too.
            if (mappingFields.stream().anyMatch(mappingField -> Arrays.asList(
                    IssueFieldEnum.PRIORITY.getName(),
                    IssueFieldEnum.PRIORITY_TRANSLATED.getName(),
                    IssueFieldEnum.PRIORITY_DESCRIPTION.getName(),
                    IssueFieldEnum.PRIORITY_DESCRIPTION_TRANSLATED.getName())
                    .contains(mappingField.getFieldName()))) {
                mappingFields.add(new MappingField("PrioritySequence", false, false, false));
            }
            
            // Logs the JQL when the permission filter removed at least one issue from this page.
            if (issues.size() < searchResults.getResults().size()) {
                String msg = "The following JQL contains issues that cannot be exported by the Document Generator: ";
                logger.warn(msg.concat(jql));
            }
            
            return issues.stream()
                    .map(issue -> FieldMapperFactory.getMapping(issue, mappingFields, this.mappingManagerService, scopeParameters))
                    .collect(Collectors.toList());
        } catch (SearchException e) {
            logger.error(e.getMessage(), e);
        }
        
        return Collections.emptyList();
    }
    
    /**
     * Counts the issues matched by the process clause that pass the export permission check,
     * loading all matches in one unlimited search; an invalid clause or a failed search gives 0.
     */
    @Override
    public long countExportableIssues(ProcessDetailBean bean, ApplicationUser user) {
        // postCall runs in the finally block, or directly for an invalid query, so the thread-local
        // state is always released here, unlike in the source mapping method.
        this.threadLocalUtil.preCall();
        
        if (searchService.parseQuery(user, bean.getClause())
                .isValid()) {
            try {
                
                return issueSearcher.search(bean.getClause(),
                        user,
                        PagerFilter.getUnlimitedFilter())
                        .getResults()
                        .stream()
                        .filter(exportPermissionService::isExportable)
                        .count();
                
            } catch (SearchException e) {
                logger.error(e.getMessage(), e);
            } finally {
                this.threadLocalUtil.postCall(logger);
            }
        } else {
            this.threadLocalUtil.postCall(logger);
        }
        
        return 0;
    }
    
    /**
     * Unlike the query path, no search is run: issues come from the keys list in scopeParameters
     * or from the test repository, and each one is loaded individually.
     */
    @Override
    public List<Map<String, Object>> getMappedIssuesFromSource(ApplicationUser user,
            Set<MappingField> fields,
            boolean shouldPreCallPostCall,
            String processID,
            boolean onePage,
            Map<String, Object> scopeParameters) {
        // Holds String keys or Long IDs, depending on the source, in source order.
        final List<Object> keys = new ArrayList<>();

        if (shouldPreCallPostCall) {
            this.threadLocalUtil.preCall();
        }

        // Without a keys entry, exportSubFolders, entityKey and folderId must all be present, and
        // exportSubFolders must be a Boolean, or unboxing fails.
        if (!scopeParameters.containsKey("keys")) {
            boolean exportSubFolders = (boolean) scopeParameters.get(EXPORT_SUB_FOLDERS_KEY);
            String entityKey = scopeParameters.get(ENTITY_KEY_KEY).toString();
            long folderId = Long.parseLong(scopeParameters.get("folderId").toString());
            // A folderId of -1 selects every test of the entity; the returned keys are resolved to
            // issues only to collect their IDs.
            if (folderId == -1L) {
                //all issues
                keys.addAll(testRepositoryManager.getAllTests(entityKey)
                                .stream()
                                .map(issueManager::getIssueObject)
                                .map(Issue::getId)
                                .collect(Collectors.toList()));
            } else {
                // Any other folder ID takes that folder's tests, plus those of nested folders when
                // exportSubFolders is true.
                if (exportSubFolders) {
                    keys.addAll(testRepositoryManager.getFolderTestsWithSubFolders(folderId)
                                    .stream()
                                    .map(Leaf::getTestId)
                                    .collect(Collectors.toList()));
                } else {
                    keys.addAll(testRepositoryManager.getFolderTests(folderId)
                                    .stream()
                                    .map(Leaf::getTestId)
                                    .collect(Collectors.toList()));
                }
            }
        } else {
            // An explicit keys list is copied as is; its entries must be String keys or Long IDs
            // for the lookup below.
            keys.addAll((List) scopeParameters.get("keys"));
        }
        
        final double numPages = Math.ceil(keys.size() / PAGE_SIZE);
        final AtomicInteger accIncrement = new AtomicInteger(0);
        final int maxIterationSlots = 10;
        final int increment = (int) Math.ceil((double) 10 / numPages);
        // Example: 250 keys form partitions of 100, 100 and 50; numPages and increment follow the
        // same rule as the query path, which gives progress 4 and then 8.
        List<Map<String, Object>> processedIssues = StreamSupport
                .stream(Iterables.partition(keys, (int) PAGE_SIZE)
                        .spliterator(), false)
                .flatMap(keysPartition -> {
                    // Each partition is resolved to issues and narrowed to those that exist and
                    // that the user can browse, before progress is raised and the batch is mapped.
                    List<Issue> issues = keysPartition
                            .stream()
                            .map(key -> {
                                // Strings are looked up as issue keys, and everything else is cast
                                // to Long and looked up as an ID, so any other type throws
                                // ClassCastException.
                                if (key instanceof String) {
                                    return issueManager.getIssueObject((String) key);
                                } else {
                                    return issueManager.getIssueObject((Long) key);
                                }
                            })
                            .filter(issue -> canBrowse(issue, user))
                            .collect(Collectors.toList());

                    if (!onePage) {
                        try {
                            if (accIncrement.get() + increment <= maxIterationSlots) {
                                exportProgressService.updateProgress(processID, accIncrement.addAndGet(increment), ExportProgressStatus.PROCESSING);
                            }
                        } catch (ProcessException e1) {
                            logger.error(e1.getMessage(), e1);
                        }
                    }
                    return mapIssues(issues, fields, scopeParameters).stream();
                })
                .collect(Collectors.toList());

        if (shouldPreCallPostCall) {
            this.threadLocalUtil.postCall(logger);
        }

        return processedIssues;
    }

    /**
     * A null issue counts as not browsable; otherwise the user needs browse permission on the
     * issue's project.
     */
    private boolean canBrowse(Issue issue, ApplicationUser user) {
        return issue != null
                && ComponentAccessor.getPermissionManager()
                        .hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user);
    }

    /**
     * Applies the export permission filter after the browse filter and maps each remaining issue;
     * dropped issues only cause a warning.
     */
    private List<Map<String, Object>> mapIssues(List<Issue> issues, Set<MappingField> mappingFields, Map<String, Object> scopeParameters) {
        List<Issue> exportableIssues = issues.stream()
                .filter(exportPermissionService::isExportable)
                .collect(Collectors.toList());

        if (exportableIssues.size() < issues.size()) {
            String msg = "Some issues that are present in the board cannot be exported by the Document Generator";
            logger.warn(msg);
        }
        return exportableIssues.stream()
                .map(issue -> FieldMapperFactory.getMapping(issue, mappingFields, this.mappingManagerService, scopeParameters))
                .collect(Collectors.toList());
    }
}
