/*
 * Admin page action for three status settings and a background requirement-status upgrade. The
 * three settings are the requirement status strategy, the test-run analysis group and the test-set
 * analysis version. doDefault reads the current setting names from configuration and takes a
 * snapshot of the upgrade state for the view. doSave works on the three string fields bound from
 * the request. It validates them one at a time, upper-cases each, maps it to its enum and saves
 * it, stopping at the first missing or unknown value. doStart and doCancel change the upgrade
 * state and then render the page again through doDefault.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.model.TestSetAnalysisVersion;
import com.soldara.raven.requirement.RequirementStatusStrategy;
import com.soldara.raven.requirement.storage.ReqStatusUpgradeManager;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.util.UserUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin facing Xray custom field status strategy configuration.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayCustomFieldConfigurationAction extends JiraWebActionSupport
{
    private static final Logger LOG = LoggerFactory.getLogger(XrayCustomFieldConfigurationAction.class);

    // Holds the name of a RequirementStatusStrategy constant. It is upper-cased before valueOf, so
    // a lower-case form value still matches.
    private String requirementStatusVersions;
    private String testRunStatusVersion;
    private String testsetStatusVersion;
    private final RavenConfiguration ravenConfig;
    private final RavenConfigurationService configService;
    private final ReindexMessageManager reindexMessageManager;
    private final I18nHelper i18n;
    private final ReqStatusUpgradeManager reqStatusUpgradeManager;
    private final XrayEventPublisherService publisherService;
    private final BeamerCacheService beamerCacheService;

    // Null until doSave decides it. It is false after a validation failure and true once all three
    // settings are saved. It stays null when an unexpected exception is caught.
    private Boolean success = null;


    // This and the three flags below are a one-time copy from reqStatusUpgradeManager, taken in
    // getRequirementStatusProgress. They are not refreshed later in the request.
    private int progress = 0;
    private boolean isInProgress = false;
    private boolean isCancel = false;
    private boolean isCalculated = false;


    public XrayCustomFieldConfigurationAction(final RavenConfiguration ravenConfig,
            							final RavenConfigurationService configService,
            							final ReindexMessageManager reindexMessageManager,
            							final I18nHelper i18n,
                                        final ReqStatusUpgradeManager reqStatusUpgradeManager,
                                        final XrayEventPublisherService publisherService,
                                        final BeamerCacheService beamerCacheService)
    {
        this.ravenConfig = ravenConfig;
        this.configService = configService;
        this.reindexMessageManager = reindexMessageManager;
        this.i18n = i18n;
        this.reqStatusUpgradeManager = reqStatusUpgradeManager;
        this.publisherService = publisherService;
        this.beamerCacheService = beamerCacheService;
    }

    // Loads the settings and the upgrade snapshot in that order, and always returns "success".
    @Override
    @RuntimeMethodFlag
    public String doDefault()
    {
        initGeneralContext();
        getRequirementStatusProgress();

        return "success";
    }

    private void initGeneralContext()
    {
        this.requirementStatusVersions = this.ravenConfig.getRequirementStatusVersions();
        this.testsetStatusVersion = this.ravenConfig.getTestsetStatusVersion();
        this.testRunStatusVersion = this.ravenConfig.getTestRunStatusVersion();
    }

    // The analytics event is published before any validation, so it is sent even when the save
    // then fails. Each setting is saved before the next one is checked. A valid requirement
    // strategy followed by an invalid test-run value leaves the new strategy stored and pushes no
    // reindex message.
    @RequiresXsrfCheck
    public String doSave() throws Exception
    {
        publisherService.publish(AnalyticsEventType.CONFIGURATION_CUSTOM_FIELDS_SAVED);
        boolean needsReindex = false;
        
        try
        {
            RequirementStatusStrategy statusStrategy;
            AnalysisGroup analysisGroup;

            // validate requirement status version
            if (this.requirementStatusVersions == null || this.requirementStatusVersions.isEmpty())
            {
                addErrorMessage(i18n.getText("general-action-config.error.requirement-status-custom-field-required"));
                this.success = false;
                return "error";
            }
            try
            {
				// A name that matches no constant throws IllegalArgumentException, which is
				// reported as an invalid strategy.
				statusStrategy = RequirementStatusStrategy.valueOf(this.requirementStatusVersions.toUpperCase());
			}
            catch (IllegalArgumentException e)
            {
				addErrorMessage(i18n.getText("general-action-config.error.invalid-requirement-status-strategy"));
				this.success = false;
				return "error";
			}
            
    		// in case the status strategy actually changed, reindex is needed
    		if (this.configService.saveRequirementStatusStrategy(statusStrategy))
    			needsReindex = true;

            if (this.testRunStatusVersion == null || this.testRunStatusVersion.isEmpty())
            {
                addErrorMessage(i18n.getText("general-action-config.error.testrunstatus-custom-field-version-required"));
                this.success = false;
                return "error";
            }
            try
            {
            	analysisGroup = AnalysisGroup.valueOf(this.testRunStatusVersion.toUpperCase());
            }
            catch (IllegalArgumentException e)
            {
            	addErrorMessage(i18n.getText("general-action-config.error.invalid-testrun-status-strategy"));
                this.success = false;
                return "error";
			}
    		// in case the analysis group actually changed, reindex is needed
    		if (this.configService.saveAnalysisGroup(analysisGroup))
    			needsReindex = true;
    		
            if(this.testsetStatusVersion == null || this.testsetStatusVersion.isEmpty())
            {
                addErrorMessage(i18n.getText("general-action-config.error.testset-custom-field-version-required"));
                this.success = false;
                return "error";
            }
            try
            {
                TestSetAnalysisVersion testSetAnalysisVersion = TestSetAnalysisVersion.valueOf(this.testsetStatusVersion.toUpperCase());
                // The result of this save is not checked, so changing only the test-set version
                // never sets needsReindex.
                this.configService.saveTestSetAnalysisVersion(testSetAnalysisVersion);
            } 
            catch (IllegalArgumentException e)
            {
                addErrorMessage(i18n.getText("general-action-config.error.invalid-testset-status-strategy"));
                this.success = false;
                return "error";
            }
            // The message is pushed once, even when both the strategy and the analysis group
            // changed.
            if (needsReindex)
				reindexMessageManager.pushMessage(UserUtil.getLoggedInUser(), "Xray");

            this.success = true;
        }
        catch(Exception e)
        {
            // Catches exceptions thrown outside the inner valueOf checks, such as those from the
            // configuration saves. It returns "error" without touching success.
            LOG.error("Error saving general settings", e);
            addErrorMessage(i18n.getText("general-action-config.error.saving-general-settings", e.getMessage()));
            return "error";
        }
        // For example, when the strategy changed, the target ends in
        // "?saveSuccess=true&needsReindex=true".
        return getRedirect("/secure/admin/views/XrayCustomFieldConfiguration.jspa?saveSuccess=true&needsReindex=" + needsReindex);
    }

    @RuntimeMethodFlag
    @Override
    protected String doExecute() throws Exception
    {
        return doDefault();
    }

    // Copies four upgrade state values into the fields that the view reads through getProgress and
    // the getIs* getters.
    private void getRequirementStatusProgress()
    {
        this.isInProgress = this.reqStatusUpgradeManager.isInProgress();
        this.progress = this.reqStatusUpgradeManager.getProgress();
        this.isCalculated = this.reqStatusUpgradeManager.isCalculated();
        this.isCancel = this.reqStatusUpgradeManager.isCancel();
    }

    // Starts an upgrade only when none is running, so a repeated submit leaves the running upgrade
    // alone.
    @RequiresXsrfCheck
    public String doStart()
    {
        if (!this.reqStatusUpgradeManager.isInProgress())
            this.reqStatusUpgradeManager.startUpgrade();

        return doDefault();
    }

    // Cancels only while an upgrade is running. Otherwise it just renders the page again.
    @RequiresXsrfCheck
    public String doCancel()
    {
        if (this.reqStatusUpgradeManager.isInProgress())
        {
            this.reqStatusUpgradeManager.cancelUpgrade();
        }

        return doDefault();
    }

	public Boolean getSuccess()
	{
		return this.success;
	}

    // The three getter and setter pairs below carry the form values. doDefault fills them from
    // configuration, and request binding fills them through the setters before doSave reads them.
    public String getTestRunStatusVersion()
    {
        return this.testRunStatusVersion;
    }
    
    public void setTestRunStatusVersion(String testRunStatusVersion)
    {
        this.testRunStatusVersion = testRunStatusVersion;
    }

    public String getTestsetStatusVersion()
    {
		return testsetStatusVersion;
	}

	public void setTestsetStatusVersion(String testsetStatusVersion)
	{
		this.testsetStatusVersion = testsetStatusVersion;
	}

	public String getRequirementStatusVersions()
    {
        return this.requirementStatusVersions;
    }

    public void setRequirementStatusVersions(String requirementStatusVersions)
    {
        this.requirementStatusVersions = requirementStatusVersions;
    }

    public int getProgress()
    {
        return this.progress;
    }

    public boolean getIsInProgress()
    {
        return this.isInProgress;
    }

    public boolean getIsCalculated()
    {
        return this.isCalculated;
    }

    public boolean getIsCancel()
    {
        return this.isCancel;
    }

    // Returns the cached page configuration keyed by the Admin_Custom_Fields page constant.
    public BeamerXrayDto getBeamerConfiguration()
    {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Custom_Fields);
    }
}
