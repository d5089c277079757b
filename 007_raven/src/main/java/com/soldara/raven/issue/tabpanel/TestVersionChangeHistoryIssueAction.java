package com.soldara.raven.issue.tabpanel;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.metadata.HistoryMetadata;
import com.atlassian.jira.issue.changehistory.metadata.renderer.HistoryMetadataRenderHelper;
import com.atlassian.jira.issue.history.DateTimeFieldChangeLogHelper;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.userformat.UserFormats;
import com.atlassian.jira.util.JiraDurationUtils;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.testversion.TestVersionBean;

import java.util.Date;
import java.util.Map;

/**
 * One change of a test's history in the test version history tab, with the test version the change
 * belongs to.
 */
@DoNotObfuscate
public class TestVersionChangeHistoryIssueAction extends AbstractIssueAction {

    private final Issue issue;
    private final TestVersionBean testVersion;
    private final ChangeHistory changeHistory;
    private final boolean firstItem;
    private final AttachmentManager attachmentManager;
    private final JiraDurationUtils jiraDurationUtils;
    private final CustomFieldManager customFieldManager;
    private final UserFormats userFormats;
    private final DateTimeFormatter dateTimeFormatter;
    private final DateTimeFieldChangeLogHelper changeLogHelper;
    private final HistoryMetadata historyMetadata;
    private final HistoryMetadataRenderHelper historyMetadataRenderHelper;

    /**
     * The managers and helpers are held only to hand them to the template, which formats users,
     * dates, durations, fields and history metadata with them.
     */
    public TestVersionChangeHistoryIssueAction(IssueTabPanelModuleDescriptor descriptor, Issue issue,
                                               TestVersionBean testVersion, ChangeHistory changeHistory, boolean firstItem,
                                               AttachmentManager attachmentManager, JiraDurationUtils jiraDurationUtils,
                                               CustomFieldManager customFieldManager, UserFormats userFormats,
                                               DateTimeFormatter dateTimeFormatter, DateTimeFieldChangeLogHelper changeLogHelper,
                                               HistoryMetadata historyMetadata, HistoryMetadataRenderHelper historyMetadataRenderHelper) {
        // The descriptor gives the template this entry renders with.
        super(descriptor);
        this.issue = issue;
        this.testVersion = testVersion;
        this.changeHistory = changeHistory;
        this.firstItem = firstItem;
        this.attachmentManager = attachmentManager;
        this.jiraDurationUtils = jiraDurationUtils;
        this.customFieldManager = customFieldManager;
        this.userFormats = userFormats;
        this.dateTimeFormatter = dateTimeFormatter;
        this.changeLogHelper = changeLogHelper;
        this.historyMetadata = historyMetadata;
        this.historyMetadataRenderHelper = historyMetadataRenderHelper;
    }

    /**
     * The template reaches the change as "changehistory" and this entry as "action".
     */
    @Override
    protected void populateVelocityParams(Map params) {
        // The keys are the names the template reads; renaming one leaves that value undefined in
        // the template without any error.
        params.put("action", this);
        params.put("issue", issue);
        params.put("changehistory", changeHistory);
        params.put("testVersion", testVersion);
        // Passed through unchanged; this class does not derive or check it.
        params.put("firstItem", firstItem);
        params.put("attachmentManager", attachmentManager);
        params.put("durationUtils", jiraDurationUtils);
        params.put("customFieldManager", customFieldManager);
        params.put("userformats", userFormats);
        params.put("dateTimeFormatter", dateTimeFormatter);
        params.put("changeLogHelper", changeLogHelper);
        params.put("historyMetadata", historyMetadata);
        params.put("historyMetadataRenderHelper", historyMetadataRenderHelper);
    }

    /**
     * The entry is dated by the change itself, not by its test version.
     */
    @Override
    public Date getTimePerformed() {
        return changeHistory.getTimePerformed();
    }
}
