/*
 * Supplies a web item's context with five localized labels, for the test, precondition, test set,
 * test execution and test plan search sections. The labels come from the I18nHelper given at
 * construction and not from the user or helper arguments, so every call returns the same map.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Map;

public class TestsWebItemContextProvider extends AbstractJiraContextProvider
{

    private final RavenIssueTypeService issueTypeService;
    private final I18nHelper i18n;

    public TestsWebItemContextProvider(RavenIssueTypeService issueTypeService, I18nHelper i18n )
    {
        this.issueTypeService = issueTypeService;
        this.i18n = i18n;
    }

    @Override
    public Map getContextMap( ApplicationUser user, JiraHelper helper )
    {
        // MapBuilder collects the five label entries, and toMap returns them as the context map.
        final MapBuilder mapBuilder = MapBuilder.newBuilder();

        String testLabel      = i18n.getText( "raven.topnav.test.search.section.test.label" );
        String preCondLabel   = i18n.getText( "raven.topnav.test.search.section.precondition.label" );
        String testSetLabel   = i18n.getText( "raven.topnav.test.search.section.testset.label" );
        String testExecLabel  = i18n.getText( "raven.topnav.test.search.section.testexecution.label" );
        String testPlanLabel  = i18n.getText( "raven.topnav.test.search.section.testplan.label" );

        mapBuilder.add( "testLabel", testLabel )
                .add( "testSetLabel", testSetLabel )
                .add( "testPlanLabel", testPlanLabel )
                .add( "testExecLabel", testExecLabel )
                .add( "preCondLabel", preCondLabel );

        return mapBuilder.toMap();
    }
}
