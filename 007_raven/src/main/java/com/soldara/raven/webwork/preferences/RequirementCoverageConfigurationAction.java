/*
 * Loads and saves the requirement coverage settings: history length in days, coverage strategy,
 * single-responsibility flag, previous-version and flatten options, and the statuses and labels to
 * ignore. doDefault, which doExecute also reaches, copies stored values from RavenConfiguration
 * and RavenConfigurationService into fields the page reads, together with all statuses and the
 * suggested labels. doSave works on values submitted through the setters, validating and writing
 * them one step at a time, so a failure part-way leaves the earlier steps saved. Only the
 * test-status and strategy saves decide whether the coverage cache is reset and a reindex is
 * suggested.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.requirement.RequirementCoverageStrategy;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.util.UserUtil;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles operations associated with the Requirement Coverage administration page.
 */

@SuppressWarnings("serial")
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE })
public class RequirementCoverageConfigurationAction extends JiraWebActionSupport {

    private static final Logger LOG = LoggerFactory.getLogger(RequirementCoverageConfigurationAction.class);
    
    private static final String ON_OPTION = "on";

    // Held as text so doSave can report blank and non-numeric input separately from out-of-range
    // numbers.
    private String reqCoverageHistoricDays;
    // Lower-case enum name, "testsets" or "testexecs"; doSave upper-cases it to look up
    // RequirementCoverageStrategy.
    private String requirementCoverageStrategy;
    private boolean singleResponsibilityPrinciple;
    // Raw checkbox values like this one count as selected only for a case-insensitive "on"; null
    // or anything else means off.
    private String singleResponsibilityPrincipleOption;
    private boolean includePreviousVersions;
    private String includePreviousVersionsOption;
    private boolean flattenRequirements;
    private String flattenRequirementsOption;
    // IDs of the statuses stored as ignored, used to mark the choices on the page. The form sends
    // its selection back as ignoredRequirementStatusIds, which doSave passes on unparsed.
    private List<String> ignoredRequirementStatuses;
    private String ignoredRequirementStatusIds;
    private List<String> ignoredTestStatuses;
    private String ignoredTestStatusIds;
    private List<Status> statuses;
    private List<String> ignoredRequirementLabels;
    private Set<String> labels;
    private String ignoredRequirementLabelIds;

    private final RavenConfigurationService configService;
    private final RavenConfiguration ravenConfig;
    private final StatusManager statusManager;
    private final LabelManager labelManager;
    private final ReindexMessageManager reindexMessageManager;
    private final CachedRequirementCoverageService  cachedRequirementCoverageService;
    private final XrayEventPublisherService publisherService;
    private final BeamerCacheService beamerCacheService;
    
    // Null until doSave runs; false after a validation failure and true after a full save.
    private Boolean success = null;
    private final I18nHelper i18n;

    public RequirementCoverageConfigurationAction(RavenConfigurationService configService,
            RavenConfiguration ravenConfig, StatusManager statusManager, I18nHelper i18n,
            LabelManager labelManager, ReindexMessageManager reindexMessageManager,
            CachedRequirementCoverageService cachedRequirementCoverageService, XrayEventPublisherService publisherService,
            BeamerCacheService beamerCacheService)
    {
        this.configService = configService;
        this.ravenConfig = ravenConfig;
        this.statusManager = statusManager;
        this.i18n = i18n;
        this.labelManager = labelManager;
        this.reindexMessageManager = reindexMessageManager;
        this.cachedRequirementCoverageService = cachedRequirementCoverageService;
        this.publisherService = publisherService;
        this.beamerCacheService = beamerCacheService;
    }

    // Returns the "success" view after reloading every display field from storage.
    @RuntimeMethodFlag
    @Override
    public String doDefault()
    {
        initRequirementCoverageContext();
        return "success";
    }

    private void initRequirementCoverageContext()
    {
        // Because this reads the stored value, a doSave validation failure that re-renders through
        // doDefault replaces the submitted text. For example, after entering "abc" the page shows
        // the error next to the stored value, such as "30", not "abc".
        reqCoverageHistoricDays = Integer.toString(ravenConfig.getRequirementCoverageHistoricDays());
        
        final boolean pairInSeparateVersions = ravenConfig.isPairInSeparateVersions();
        singleResponsibilityPrinciple = ravenConfig.isSingleResponsibilityPrinciple();
        includePreviousVersions = ravenConfig.isIncludePreviousVersions();
        flattenRequirements = ravenConfig.isFlattenRequirements();
        
        // The strategy is derived from isPairInSeparateVersions: true gives "testsets" and false
        // gives "testexecs".
        if (pairInSeparateVersions)
        {
            requirementCoverageStrategy = RequirementCoverageStrategy.TESTSETS.name().toLowerCase();
        }
        else
        {
            requirementCoverageStrategy = RequirementCoverageStrategy.TESTEXECS.name().toLowerCase();
        }
        
        statuses = Lists.newArrayList(statusManager.getStatuses());
        // Status objects are reduced to their IDs so the page can compare them with the IDs in the
        // statuses list.
        ignoredRequirementStatuses = Lists.newArrayList(Iterables.transform(configService
                .getIgnoredRequirementStatuses(), new Function<Status, String>()
        {
            @Override
            public String apply(@Nullable final Status input)
            {
                return input.getId();
            }
        }));
        ignoredTestStatuses = Lists.newArrayList(Iterables.transform(configService
                .getIgnoredTestStatuses(), new Function<Status, String>()
        {
            @Override
            public String apply(@Nullable final Status input)
            {
                return input.getId();
            }
        }));
        // Suggested labels for the logged-in user, exposed through getLabels.
        labels = labelManager.getSuggestedLabels(UserUtil.getLoggedInUser(), null, null);
        ignoredRequirementLabels = configService.getIgnoredRequirementLabels();
    }

    // Publishes the analytics event before validating anything. Historic-day errors re-render the
    // form through doDefault, while a missing or unknown strategy returns "error" instead.
    @RequiresXsrfCheck
    public String doSave() throws Exception
    {
        publisherService.publish(AnalyticsEventType.CONFIGURATION_REQUIREMENT_COVERAGE_SAVED);
        
        boolean updated = false;
        try {
            // Save Historic Days configuration
            if (reqCoverageHistoricDays == null || reqCoverageHistoricDays.trim().isEmpty())
            {
                // Blank input such as "   " is rejected here, before parsing.
                addErrorMessage(i18n.getText("raven-admin-config.requirement-coverage.message.error.historic-is-required"));
                success = false;
                return doDefault();
            }
            try
            {
                // parseInt does not trim, so " 5" fails with NumberFormatException and gets the
                // must-be-number message.
                int iHistoric = Integer.parseInt(this.reqCoverageHistoricDays);
                // The accepted range is 1 to getMaxRequirementCoverageHistoricDays inclusive. With
                // a maximum of 90, 90 passes and 91 is rejected.
                if (iHistoric < 1)
                {
                    addErrorMessage(i18n.getText("raven-admin-config.requirement-coverage.message.error.historic-must-be-greater-zero"));
                    success = false;
                    return doDefault();
                }
                if(iHistoric > this.ravenConfig.getMaxRequirementCoverageHistoricDays())
                {
                    addErrorMessage(i18n.getText("raven-admin-config.requirement-coverage.message.error.historic-must-not-be-greater", this.ravenConfig.getMaxRequirementCoverageHistoricDays()));
                    success = false;
                    return doDefault();
                }
                // Saved at once; later failures in this method do not roll it back.
                ravenConfig.setRequirementCoverageHistoricDays(iHistoric);
            }
            catch (final NumberFormatException e)
            {
                addErrorMessage(i18n.getText("raven-admin-config.requirement-coverage.message.error.historic-must-be-number"));
                success = false;
                return doDefault();
            }
            
            // Save the ignored statuses mapping
            configService.saveIgnoredRequirementStatusIds(ignoredRequirementStatusIds);
            // The ignored-status and ignored-label strings are both saved unparsed, and neither
            // result feeds updated. Changing them alone therefore gives needsReindex=false.
            configService.saveIgnoredRequirementLabelIds(ignoredRequirementLabelIds);
            
            // Save Historic Days Previous Versions
            boolean previousVersionsSelected = ON_OPTION.equalsIgnoreCase(this.includePreviousVersionsOption);
            // An absent checkbox arrives as null and switches the option off.
            ravenConfig.setIncludePreviousVersions(previousVersionsSelected);
    
            boolean flattenedSelected = ON_OPTION.equalsIgnoreCase(this.flattenRequirementsOption);
            ravenConfig.setFlattenRequirements(flattenedSelected);
            
            // Save Requirement Coverage Strategy
            if (requirementCoverageStrategy == null || requirementCoverageStrategy.isEmpty())
            {
                // This is reached after the days, ignored statuses and labels, previous-versions
                // and flatten settings are already written, so the "error" result leaves those
                // saved.
                addErrorMessage(i18n.getText("raven-admin-config.requirement-coverage.message.error.strategy-is-required"));
                success = false;
                return "error";
            }
    
            try
            {
                // For example, "testsets" becomes TESTSETS; a name with no matching constant
                // throws IllegalArgumentException.
                final RequirementCoverageStrategy strategy = RequirementCoverageStrategy.valueOf(requirementCoverageStrategy
                        .toUpperCase());
                boolean singleResponsibilityPrincipleSelected = ON_OPTION.equalsIgnoreCase(this.singleResponsibilityPrincipleOption);
                // The non-short-circuit | runs both saves whatever the first returns, and only
                // these two results set updated.
                updated = configService.saveIgnoredTestStatusIds(ignoredTestStatusIds) | configService.saveRequirementCoverageStrategy(strategy, singleResponsibilityPrincipleSelected);

                // The reset and reindex prompt follow only a change reported by these two saves.
                // Changes to the historic days or the checkboxes alone skip them.
                if (updated)
                {
                    // Reset Req Coverage Persistence when configuration changes
                    cachedRequirementCoverageService.reset();
            
                    reindexMessageManager.pushMessage(UserUtil.getLoggedInUser(), "Xray");
                }
            }
            catch (final IllegalArgumentException e)
            {
                // Any IllegalArgumentException in the block, including one thrown by the two
                // saves, is reported with the invalid-strategy message.
                addErrorMessage(i18n.getText("raven-admin-config.requirement-coverage.message.error.invalid-strategy"));
                success = false;
                return "error";
            }
        }
        catch (final Exception e) {
            // Other failures are logged and shown with their message. success keeps its previous
            // value, and earlier writes remain.
            LOG.error("Error saving requirement coverage settings", e);
            addErrorMessage(i18n.getText("raven-admin-config.requirement-coverage.message.error.saving-settings", e.getMessage()));
            return "error";
        }
        
        success = true;
        // needsReindex reflects updated as "true" or "false".
        return this.getRedirect("/secure/admin/views/XrayRequirementCoverageConfiguration.jspa?saveSuccess=true&needsReindex="+updated);
    }
    
    @RuntimeMethodFlag
    @Override
    protected String doExecute() throws Exception {
        // Plain execution shows the same form as doDefault.
        return doDefault();
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getReqCoverageHistoricDays() {
        return reqCoverageHistoricDays;
    }

    public void setReqCoverageHistoricDays(String reqCoverageHistoricDays) {
        this.reqCoverageHistoricDays = reqCoverageHistoricDays;
    }

    public String getRequirementCoverageStrategy() {
        return requirementCoverageStrategy;
    }

    public void setRequirementCoverageStrategy(String requirementCoverageStrategy) {
        this.requirementCoverageStrategy = requirementCoverageStrategy;
    }

    // Stored value loaded by doDefault; the submitted state comes in through
    // includePreviousVersionsOption instead.
    public boolean getIncludePreviousVersions()
    {
        return includePreviousVersions;
    }

    public void setIncludePreviousVersions(boolean includePreviousVersions)
    {
        this.includePreviousVersions = includePreviousVersions;
    }
    
    public String getIncludePreviousVersionsOption()
    {
        return includePreviousVersionsOption;
    }

    public void setIncludePreviousVersionsOption(String includePreviousVersionsOption)
    {
        this.includePreviousVersionsOption = includePreviousVersionsOption;
    }
    
    public boolean isFlattenRequirements()
    {
        return flattenRequirements;
    }
    
    public String getFlattenRequirementsOption()
    {
        return flattenRequirementsOption;
    }

    public void setFlattenRequirementsOption(String flattenRequirementsOption)
    {
        this.flattenRequirementsOption = flattenRequirementsOption;
    }

    public List<String> getIgnoredRequirementStatuses()
    {
        return ignoredRequirementStatuses;
    }

    public List<String> getIgnoredTestStatuses()
    {
        return ignoredTestStatuses;
    }

    public String getIgnoredRequirementStatusIds()
    {
        return ignoredRequirementStatusIds;
    }

    public void setIgnoredRequirementStatusIds(String ignoredRequirementStatusIds)
    {
        this.ignoredRequirementStatusIds = ignoredRequirementStatusIds;
    }

    public String getIgnoredTestStatusIds()
    {
        return ignoredTestStatusIds;
    }

    public void setIgnoredTestStatusIds(String ignoredTestStatusIds)
    {
        this.ignoredTestStatusIds = ignoredTestStatusIds;
    }
    
    public boolean isSingleResponsibilityPrinciple()
    {
        return singleResponsibilityPrinciple;
    }

    public String getSingleResponsibilityPrincipleOption()
    {
        return singleResponsibilityPrincipleOption;
    }

    public void setSingleResponsibilityPrincipleOption(String singleResponsibilityPrincipleOption)
    {
        this.singleResponsibilityPrincipleOption = singleResponsibilityPrincipleOption;
    }

    public List<Status> getStatuses()
    {
        return statuses;
    }

    public List<String> getIgnoredRequirementLabels()
    {
        return ignoredRequirementLabels;
    }

    // doSave does not read this list; the submitted labels arrive as ignoredRequirementLabelIds.
    public void setIgnoredRequirementLabels(List<String> ignoredRequirementLabels)
    {
        this.ignoredRequirementLabels = ignoredRequirementLabels;
    }

    public Set<String> getLabels()
    {
        return labels;
    }

    public void setLabels(Set<String> labels)
    {
        this.labels = labels;
    }

    public String getIgnoredRequirementLabelIds()
    {
        return ignoredRequirementLabelIds;
    }

    public void setIgnoredRequirementLabelIds(String ignoredRequirementLabelIds)
    {
        this.ignoredRequirementLabelIds = ignoredRequirementLabelIds;
    }

    // Beamer settings for the requirement coverage admin page, fetched through BeamerCacheService.
    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Coverage_Config);
    }
}
