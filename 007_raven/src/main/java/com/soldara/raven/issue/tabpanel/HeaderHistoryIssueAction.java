/*
 * Renders the header block of an issue tab panel from the issue, a sort direction, an optional
 * selected test version and the full test version list. getHtml fills a fresh map through
 * populateVelocityParams, which puts this object under chh so the header-view template can call
 * the getters back. getTimePerformed pins the entry to an extreme date so that it sits at one end
 * of a time-ordered list.
 */
package com.soldara.raven.issue.tabpanel;

import com.atlassian.core.util.StringUtils;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.testversion.TestVersionBean;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DoNotObfuscate
public class HeaderHistoryIssueAction extends AbstractIssueAction {
    private static final Logger LOG = LoggerFactory.getLogger(HeaderHistoryIssueAction.class);

    private final I18nHelper i18nHelper;
    private final Issue issue;
    private final boolean isAscOrder;
    private final Optional<TestVersionBean> selectedTestVersion;
    private final List<TestVersionBean> testVersions;

    public HeaderHistoryIssueAction(IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor, I18nHelper i18nHelper, Issue issue, boolean isAscOrder,
                                    Optional<TestVersionBean> selectedTestVersion, List<TestVersionBean> testVersions) {
        super(issueTabPanelModuleDescriptor);
        this.i18nHelper = i18nHelper;
        this.issue = issue;
        this.isAscOrder = isAscOrder;
        this.selectedTestVersion = selectedTestVersion;
        this.testVersions = testVersions;
    }

    /**
     * The template looks values up by these three key names, so renaming a key breaks the template
     * without any compile error.
     */
    @Override
    protected void populateVelocityParams(Map params) {
        params.put("chh", this);
        params.put("stringUtils", new StringUtils());
        params.put("i18n", i18nHelper);
    }

    public String getHtml() {
        Map<String, Object> velocityParams = new HashMap<>();
        populateVelocityParams(velocityParams);
        return descriptor.getHtml("header-view", velocityParams);
    }

    public Long getId() {
        return issue.getId();
    }

    public String getIssueKey() {
        return issue.getKey();
    }

    /**
     * Unwraps the Optional to null when no version is selected, so the template can test it with a
     * plain null check.
     */
    public TestVersionBean getSelectedTestVersion() {
        return selectedTestVersion.orElse(null);
    }

    public List<TestVersionBean> getTestVersions() {
        return testVersions;
    }

    /**
     * Each call streams the whole list again, and together with getArchivedVersions it splits
     * testVersions by isArchived, so every version lands in exactly one of the two lists.
     */
    public List<TestVersionBean> getActiveVersions() {
        return testVersions.stream().filter(t -> !t.isArchived()).collect(Collectors.toList());
    }

    public List<TestVersionBean> getArchivedVersions() {
        return testVersions.stream().filter(TestVersionBean::isArchived).collect(Collectors.toList());
    }

    @Override
    public Date getTimePerformed() {
        // In ascending order the earliest possible date places the header before every real entry;
        // in descending order the latest possible date does the same.
        if (isAscOrder) {
            return new Date(Long.MIN_VALUE);
        } else {
            return new Date(Long.MAX_VALUE);
        }
    }

    @Override
    public boolean isDisplayActionAllTab() {
        return false;
    }
}
