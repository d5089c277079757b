/*
 * Manages the association between one test and the test sets linked to it by TESTSET_TEST links,
 * under /test/{testkey}/testsets. GET builds a paged data-table payload from the links, using the
 * current user's visible columns and saved page length. POST links new test sets and reports a
 * message for each key it rejects. DELETE with a path key unlinks one test set, and DELETE with a
 * key list hands the listed test sets to relinkIssues. Each handler first checks that the key
 * names a test, and every change needs edit permission on the test set involved. Entries returned
 * by GET and POST carry id, key, summary and rendered column values keyed by column id.
 */
package com.soldara.raven.rest.internal.test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.TestSetBean;
import com.soldara.raven.beans.TestTestSetAssocResultBean;
import com.soldara.raven.beans.TestTestSetEntryBean;
import com.soldara.raven.datatable.DataSetFactory;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.DataTablePreferences;
import com.soldara.raven.datatable.DataTableResult;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.test.TestTestSetColumnLayoutItemRenderer;
import com.soldara.raven.layout.columns.test.TestTestSetColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestSetFieldColumnItemFive;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.LinkQueryResult;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Resource for displaying testsets from test keys.
 */
@Path ("/test/{testkey}/testsets")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class TestSetsResource extends AbstractDataTableResource
{
   private final RavenIssueLinkManager linkManager;
   private final RavenIssueLinkService linkService;
   private final RavenIssueTypeService issueTypeService;
   private final IssueManager issueManager;
   private final DataSetFactory dataSetFactory;
   private final I18nResolver i18nResolver;
   private final TestTestSetColumnLayoutManager columnLayoutManager;
   private final DataTablePreferences dataTablePreferences;
   private final TestTestSetColumnLayoutItemRenderer itemRenderer;
   private final IssueSearcher issueSearcher;
   private final PermissionService permissionService;
   private static final String SPACE = " ";
   
   /**
    * Resource constructor with all the dependencies.
    * @param licenseService validates the license
    * @param linkService a {@link com.soldara.raven.service.RavenIssueLinkService} instance.
    * @param dataTablePreferences a {@link com.soldara.raven.datatable.DataTablePreferences} instance.
    * @param dataSetFactory creates the query that will be used to get the issues to display.
    */
   public TestSetsResource(final LicenseService licenseService, final RavenIssueLinkManager linkManager,
                           final RavenIssueLinkService linkService, final RavenIssueTypeService issueTypeService,
                           final DataTablePreferences dataTablePreferences, final DataSetFactory dataSetFactory,
                           final TestTestSetColumnLayoutItemRenderer itemRenderer, final IssueManager issueManager,
                           final I18nResolver i18nResolver, final TestTestSetColumnLayoutManager columnLayoutManager,
                           final IssueSearcher issueSearcher, PermissionService permissionService)
   {
      super(licenseService, issueSearcher);
      this.linkManager = linkManager;
      this.linkService = linkService;
      this.dataTablePreferences = dataTablePreferences;
      this.issueManager = issueManager;
      this.i18nResolver = i18nResolver;
      this.issueTypeService = issueTypeService;
      this.columnLayoutManager = columnLayoutManager;
      this.itemRenderer = itemRenderer;
      this.dataSetFactory = dataSetFactory;
      this.issueSearcher = issueSearcher;
      this.permissionService = permissionService;
   }

   /**
    * Gets all test sets for a test.
    * @param testKey the test key.
    * @return the test set list. The status code can be <b>200</b> for a successful call, <b>400</b> if a <b>test key</b> is not defined,
    * <b>404</b> if the test was not found or inaccessible or <b>500</b> some unpredictable error.
    */
   @GET
   public Response getTestSets(@PathParam ("testkey") final String testKey)
   {
      // Only a null key is rejected here; any other string goes on to the issue lookup.
      if (testKey == null)
      {
         final String text = i18nResolver.getText("view-issue-test-precondition-section.error.test-key-required");
         return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, text);
      }
      final Issue test = issueManager.getIssueObject(testKey);

      // A missing issue and an issue of another type both give 404, so the caller cannot tell the
      // two apart.
      if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST)
      {
         final String text = i18nResolver.getText("view-issue-test-testsets-section.testnotfound", testKey);
         return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
      }

      ApplicationUser applicationUser = UserUtil.getLoggedInUser();
      List<ColumnLayoutItem> colLayourItemList = columnLayoutManager.getColumnLayout(applicationUser).getVisibleColumnLayoutItems();

      // Each visible column becomes a ColumnDefinition numbered from 1 in display order, so three
      // visible columns get indexes 1, 2 and 3.
      List<ColumnDefinition> colDe = IntStream.range(0, colLayourItemList.size())
              .mapToObj(i -> new ColumnDefinition(colLayourItemList.get(i).getId(), i + 1))
              .collect(Collectors.toList());
      
      // Options start from the request's data-table parameters, then get an empty sort-column list
      // and the column list above, in that order.
      DataTableOptions options = withRequestParameters(new DataTableOptions());
      options = withSortColumns(options, new ColumnDefinition[0]);
      options = withColumns(options, colDe.toArray(new ColumnDefinition[0]));
      // When bSsaveEntries is exactly "true", the page length requested now is stored as the
      // user's preference. Otherwise a stored length, if there is one, replaces the requested
      // length: a saved 50 turns a requested 10 into 50.
      if (getParameter("bSsaveEntries") != null && "true".equals(getParameter("bSsaveEntries")))
      {
         dataTablePreferences.setTestTestSetPageLength(options.getPositionLength());
      }
      else
      {
         final Long positionSize = dataTablePreferences.getTestTestSetPageLength();
         if (positionSize != null)
         {
            options.setPositionLength(positionSize.intValue());
         }
      }
      
      return Response.ok(buildDataWrapper(test, options)).cacheControl(ResponseHelper.noCacheControl).build();
   }

   /**
    * Add test sets to a test.
    * @param testKey the test key.
    * @param testSetKeys the test set keys.
    * @return the created entries and the errors. The status code can be <b>200</b> for a successful call, <b>400</b> if a <b>test key</b> is not defined,
    * <b>404</b> if the test was not found or <b>500</b> some unpredictable error.
    */
   @POST
   public Response addTestSets(@PathParam ("testkey") final String testKey, final String[] testSetKeys)
   {
      // A null key, a missing body or an empty key array all give 400 before any lookup.
      if (testKey == null || testSetKeys == null || testSetKeys.length == 0)
      {
         final String text = i18nResolver.getText("view-issue-test-precondition-section.error.test-key-test-set-required");
         return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, text);
      }
      
      MutableIssue test = this.issueManager.getIssueObject(testKey);
      if (!issueTypeService.isTest(test))
      {
         final String text = i18nResolver.getText("view-issue-test-testsets-section.testnotfound", testKey);
         return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
      }
      
      final List<String> errors = new ArrayList<>();
      final List<Issue> testSets = new ArrayList<>();
      
      // Each key is checked in order: not a test set, then no edit permission, then already linked
      // to this test. Only the first failing check adds a message, and keys that pass all three
      // are collected. For keys [A, B] where A is already linked, A gets an error and only B is
      // linked.
      for (final String testSetKey : testSetKeys)
      {
         Issue testSet = issueManager.getIssueObject(testSetKey);
         if(testSet == null || issueTypeService.getIssueTypeDef(testSet.getIssueType()) != RavenIssueType.TESTSET)
         {
            errors.add(i18nResolver.getText("view-issue-test-testsets-section.testsetnotfound", testSetKey));
         }
         else if (!permissionService.hasEditPermission(testSet))
         {
            errors.add(i18nResolver.getText("common.error.issue.permission", testSetKey));   
         }
         else if (linkManager.getIssueLink(testSet, test, RavenIssueLinkType.TESTSET_TEST) != null)
         {
            errors.add(i18nResolver.getText("view-issue-test-testsets-section.testsetexists", testSetKey));
         }
         else
         {
            testSets.add(testSet);
         }
      }
      
      final List<TestTestSetEntryBean> testSetEntries;
      // updateLinks is called only when at least one key passed. The links it returns are turned
      // into entry beans.
      if (!testSets.isEmpty())
      {
         testSetEntries = linkService.updateLinks(test, testSets).stream().map(this::toTestTestSetEntry)
                 .collect(Collectors.toList());
      }
      else
      {
         testSetEntries = Collections.emptyList();
      }
      // The reply is 200 even when every key failed, so failures appear only in the errors list of
      // the result.
      return Response.ok().entity(new TestTestSetAssocResultBean(testSetEntries, errors)).type(MediaType.APPLICATION_JSON).build();
   }

   /**
    * Remove a single test set from a test
    * @param testKey the test key.
    * @param testSetKey the test set key.
    * @return the Response. The status code can be <b>200</b> for a successful call, <b>400</b> if a <b>test key</b> and a <b>test set key</b> is not defined,
    * <b>404</b> if the test was not found or inaccessible or <b>500</b> some unpredictable error.
    */
   @DELETE @Path ("/{key}")
   public Response removeTestSet(@PathParam ("testkey") final String testKey, @PathParam ("key") final String testSetKey)
   {
      if (testKey == null || testSetKey == null)
      {
         final String text = i18nResolver.getText("view-issue-test-precondition-section.error.test-key-test-set-required");
         return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, text);
      }

      MutableIssue test = this.issueManager.getIssueObject(testKey);
      if (!issueTypeService.isTest(test))
      {
         final String text = i18nResolver.getText("view-issue-test-testsets-section.testnotfound", testKey);
         return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
      }
      
      // The test set is checked only after the test, so a bad test key gives its 404 first.
      MutableIssue testSet = this.issueManager.getIssueObject(testSetKey);
      if (!issueTypeService.isTestSet(testSet))
      {
         final String text = i18nResolver.getText("view-issue-test-testsets-section.testsetnotfound", testSetKey);
         return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
      }
      
      // A missing edit permission is answered with 401 UNAUTHORIZED.
      if (!permissionService.hasEditPermission(testSet))
      {
         final String text = i18nResolver.getText("common.error.issue.permission", testSetKey);
         return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, text);   
      }
      else
      {
         // Only the link between this test set and this test is passed to unlinkIssues.
         linkService.unlinkIssues(testSet, Collections.singletonList(test));
         return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
      }
   }
   
   /**
    * Remove all the found test set from given test
    * @param testKey the test key.
    * @return the Response. The status code can be <b>200</b> for a successful call, <b>400</b> if a <b>test key</b> is not defined,
    * <b>404</b> if the test was not found or inaccessible or <b>500</b> some unpredictable error.
    */
   @DELETE
   public Response removeTestSets(@PathParam ("testkey") final String testKey, @QueryParam("testsetKeys") String testSetKeys)
   {
      if (testKey == null)
      {
         final String text = i18nResolver.getText("view-issue-test-precondition-section.error.test-key-required");
         return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, text);
      }
      final Issue test = issueManager.getIssueObject(testKey);

      if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST)
      {
         final String text = i18nResolver.getText("view-issue-test-testsets-section.testnotfound", testKey);
         return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
      }
      
      final List<Issue> testSets = new ArrayList<>();
      
      // Keys are split on commas without trimming, so "A, B" yields "A" and " B". The first key
      // that is not a test set or lacks edit permission ends the request with 404 or 401, and
      // relinkIssues is then never reached, so nothing is changed.
      for (final String testSetKey : testSetKeys.split(","))
      {
         MutableIssue testSet = this.issueManager.getIssueObject(testSetKey);
         if (!issueTypeService.isTestSet(testSet))
         {
            final String text = i18nResolver.getText("view-issue-testset-tests-section.testnotfound", testSetKey);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
         }
         if (!permissionService.hasEditPermission(testSet))
         {
            final String text = i18nResolver.getText("common.error.issue.permission", testSetKey);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, text);   
         }
         else
         {
            testSets.add(testSet);   
         }
      }
      // Called once with every listed test set, only after all of them have passed the checks.
      linkService.relinkIssues(test, testSets);
      return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
   }
   
   // Maps every issue on the test's inward TESTSET_TEST links to a TestSetBean, in the order the
   // link manager returns them.
   private List<TestSetBean> findTestSets(Issue test)
   {
      return Lists.newArrayList(Iterables
            .transform(
                  linkManager.getInwardIssueLinks(test, RavenIssueLinkType.TESTSET_TEST),
                  new Function<Issue, TestSetBean>()
                  {
                     @Override
                     public TestSetBean apply(@Nullable Issue issue)
                     {
                        return toTestSetBean(issue);
                     }
                  }));
   }
   
   private TestSetBean toTestSetBean(Issue issue)
   {
      // The fourth bean value is the size of the test set's outward TESTSET_TEST link list.
      final int testExecutions = linkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST).size();
      return new TestSetBean(issue.getId(), issue.getKey(), issue.getSummary(), testExecutions);
   }
   
   // Fetches the test's links that have unarchived inward issues and lets the test-test-set data
   // set page and filter them by the options. Only the rows it returns are rendered into entries.
   private DataWrapperBean<TestTestSetEntryBean> buildDataWrapper(Issue testIssue, DataTableOptions dtOptions)
   {
      LinkQueryResult result = linkManager.getLinksWithInwardUnarchivedIssues(testIssue, RavenIssueLinkType.TESTSET_TEST);
      ApplicationUser applicationUser = UserUtil.getLoggedInUser();
      ColumnLayout colLayout = columnLayoutManager.getColumnLayout(applicationUser);
      DataTableResult dataTableResult = dataSetFactory.getTestTestSetDataSet()
              .getResult(dtOptions, result.getLinks());
      // Iterables.transform is lazy; the rendering runs when Lists.newArrayList copies the rows
      // below.
      Iterable<TestTestSetEntryBean> entryBeanList = Iterables
            .transform(dataTableResult.getRows(), new Function<RavenIssueLink, TestTestSetEntryBean>()
            {
               @Override
               public TestTestSetEntryBean apply(@Nullable RavenIssueLink ravenIssueLink)
               {
                  // The source issue of each link is the test set, since TESTSET_TEST links point
                  // from the test set to the test.
                  Issue testSetIssue = issueManager.getIssueObject(ravenIssueLink.getSourceIssue());
                  Map<String,String> map = new HashMap<>();
                  // Only visible columns of type TestSetFieldColumnItemFive are rendered; other
                  // visible columns add nothing to the map.
                  for (TestSetFieldColumnItemFive tsItem : Iterables.filter(colLayout.getVisibleColumnLayoutItems(), TestSetFieldColumnItemFive.class))
                  {
                     String value = itemRenderer.render(tsItem, testSetIssue);
                     map.put(tsItem.getId(), value);
                  }
                  
                  return new TestTestSetEntryBean(testSetIssue.getId(), testSetIssue.getKey(), testSetIssue.getSummary(), map);
               }
            });
      // Combines the request echo, the data set's total and filtered counts, the page length, the
      // start position, the entries and the link query's archived count.
      return new DataWrapperBean<TestTestSetEntryBean>(
            getEcho(),
            dataTableResult.getTotal(),
            dataTableResult.getFiltered(),
            dtOptions.getPositionLength(),
            dataTableResult.getStartPosition(),
            Lists.newArrayList(entryBeanList), result.getArchivedCount());
   } 
   
   // Builds the same entry shape as a data-table row for a link that POST has just created, but
   // looks the user up through JiraAuthenticationContext instead of UserUtil.
   private TestTestSetEntryBean toTestTestSetEntry(RavenIssueLink link)
   {
      Issue testSet = issueManager.getIssueObject(link.getSourceIssue());
      ApplicationUser applicationUser = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();
      ColumnLayout colLayout = columnLayoutManager.getColumnLayout(applicationUser);
      Map<String,String> map = new HashMap<>();
      // As in buildDataWrapper, only visible TestSetFieldColumnItemFive columns are rendered,
      // keyed by column id.
      for (TestSetFieldColumnItemFive tsItem : Iterables.filter(colLayout.getVisibleColumnLayoutItems(), TestSetFieldColumnItemFive.class))
      {
         String value = itemRenderer.render(tsItem, testSet);
         map.put(tsItem.getId(), value);
      }
      return new TestTestSetEntryBean(testSet.getId(), testSet.getKey(), testSet.getSummary(), map);
   }
}
