/*
 * Backs an administration form for choosing which issue types count as requirements and defects,
 * and how sub-requirements and epic-story relations are configured. doDefault, which doExecute
 * also reaches, reads the stored settings from RavenConfiguration and IssueTypeMappingManager into
 * fields that the page reads back through the getters. doSave instead works on form values that
 * arrive through the setters. It writes each changed setting to RavenConfiguration or
 * RavenConfigurationService and tracks whether anything changed. When something did change, it
 * resets the coverage cache, pushes a reindex message and invalidates the cache registry, then
 * redirects back to the form.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.beans.IssueTypeBean;
import com.soldara.raven.cache.CacheRegistry;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.util.UserUtil;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE })
public class IssueTypeMappingConfigurationAction extends JiraWebActionSupport
{
    private static final Logger LOG = LoggerFactory.getLogger(IssueTypeMappingConfigurationAction.class);
    
    // Stored on/off state shown by the page. doSave never reads it; it compares the matching
    // ...Option string with the stored config instead.
    private boolean subRequirementsAsIssueSubTasksEnabled;
    // Raw checkbox value from the form. Only a case-insensitive match with "on" counts as
    // selected, so null or any other text means off.
    private String subRequirementsAsIssueSubTasksEnabledOption;
    // Name of the link type. doDefault fills it from config and clears it when no link type of
    // that name exists any more. On save, the form value "NONE" clears the stored link settings.
    private String subRequirementsLinkType;
    // On display, this holds the stored description and its opposite joined as "a -> b". On save,
    // the form sends "outward" or "inward" here, and any other value leaves the stored
    // descriptions untouched.
    private String subRequirementsLinkDirection;
    // Display label for the outward direction of the configured link type, built in the same "a ->
    // b" form as subRequirementsLinkDirection so the page can match them.
    private String subRequirementsLinkOutward;
    private String subRequirementsLinkInward;
    private boolean epicStoryRelation;
    private String epicStoryRelationOption;

    // Link types offered on the page, with HTML-escaped direction labels, built fresh by each
    // doDefault call.
    private List<RavenIssueLink> issueLinkTypes;
    private final IssueTypeManager issueTypeManager;
    private final IssueTypeMappingManager itmm;
    private final RavenConfigurationService configService; 
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final RavenConfiguration ravenConfig;   
    private final CachedRequirementCoverageService cachedRequirementCoverageService;
    private final ReindexMessageManager reindexMessageManager;
    private final I18nResolver i18n;
    private final CacheRegistry cacheRegistry;
    private final XrayEventPublisherService publisherService;
    private final BeamerCacheService beamerCacheService;

    private List<IssueTypeBean> requirementIssueTypes;
    private List<IssueTypeBean> defectIssueTypes;
    private List<IssueTypeBean> availableIssueTypes;
    private String availableIssueTypeIds;
    private String requirementIssueTypeIds;
    private String defectIssueTypeIds;
    // Stays null unless doSave completes its try block, where it becomes true.
    private Boolean success = null;
    private static final String ON_OPTION = "on";
    

    // All collaborators are injected and kept; none are called here, so construction has no side
    // effects.
    public IssueTypeMappingConfigurationAction(IssueTypeManager issueTypeManager, IssueTypeMappingManager itmm,
            RavenConfigurationService configService, IssueLinkTypeManager issueLinkTypeManager, RavenConfiguration ravenConfig,
            CachedRequirementCoverageService cachedRequirementCoverageService, ReindexMessageManager reindexMessageManager,
            I18nResolver i18n, CacheRegistry cacheRegistry, XrayEventPublisherService publisherService, BeamerCacheService beamerCacheService)
    {
        this.issueTypeManager = issueTypeManager;
        this.itmm = itmm;
        this.configService = configService;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.ravenConfig = ravenConfig;
        this.cachedRequirementCoverageService = cachedRequirementCoverageService;
        this.reindexMessageManager = reindexMessageManager;
        this.i18n = i18n;
        this.cacheRegistry = cacheRegistry;
        this.publisherService = publisherService;
        this.beamerCacheService = beamerCacheService;
    }

    // Loads the sub-requirement settings before the issue-type lists and returns the view
    // "success". It reads only stored configuration, never the form fields, so calling it
    // overwrites any field values set through the setters.
    @RuntimeMethodFlag
    @Override
    public String doDefault()
    {
        initSubRequirementsContext();
        initIssueTypeMappingContext();
        return "success";
    }

    private void initSubRequirementsContext()
    {
        // Sub requirements
        subRequirementsAsIssueSubTasksEnabled = ravenConfig.isSubRequirementsAsSubTasksEnabled();
        epicStoryRelation = ravenConfig.isEpicStoryRelationEnabled();
        // Keeps only link types whose inward label is non-null and differs from the outward label,
        // so each offered type has two distinct directions. For example, a type with inward and
        // outward both "relates to" is left out.
        issueLinkTypes = getIssueLinkTypes(
            issueLinkTypeManager.getIssueLinkTypes().stream()
                .filter(type -> type.getInward() != null)
                .filter(type -> !type.getInward().equals(type.getOutward()))
                .collect(Collectors.toList()));
        subRequirementsLinkType = ravenConfig.getSubRequirementsLinkType();
        if (subRequirementsLinkType != null)
        {
            // Takes the first link type with the stored name, or null when the name matches none.
            IssueLinkType ilt = Iterables.getFirst(issueLinkTypeManager.getIssueLinkTypesByName(subRequirementsLinkType),null);
            if (ilt != null)
            {
                // For a type with outward "blocks" and inward "is blocked by", this gives "blocks
                // -> is blocked by", and the next line gives "is blocked by -> blocks".
                subRequirementsLinkOutward = ilt.getOutward() + " -> " + ilt.getInward();
                subRequirementsLinkInward = ilt.getInward() + " -> " + ilt.getOutward();
                if (ravenConfig.getSubRequirementsLinkDescription() != null)
                {
                    // Built from the stored pair in the same way, so it equals one of the two
                    // labels above while the stored description still matches the type. It stays
                    // null when no description is stored.
                    subRequirementsLinkDirection = ravenConfig.getSubRequirementsLinkDescription() + " -> " + ravenConfig.getSubRequirementsLinkOppositeDescription(); 
                }
            }
            else
            {
                // The config was configured already with a link type by an admin, but the link type was
                // deleted on jira administration, so, ignore this.
                subRequirementsLinkType = null;
            }
        }
    }

    private List<RavenIssueLink> getIssueLinkTypes(List<IssueLinkType> linkTypes)
    {
        return linkTypes.stream().map(this::buildIssueLinkTypes).collect(Collectors.toList());
    }

    // Only the two direction labels are HTML-escaped; the name and style are passed through as
    // they are.
    private RavenIssueLink buildIssueLinkTypes(IssueLinkType type)
    {
        return new RavenIssueLink(type.getName(),
                StringEscapeUtils.escapeHtml(type.getOutward()),
                StringEscapeUtils.escapeHtml(type.getInward()),
                type.getStyle());
    }

    // Every issue type goes to availableIssueTypes, while the requirement and defect subsets come
    // from IssueTypeMappingManager. Each list is wrapped in IssueTypeBean objects for the page.
    private void initIssueTypeMappingContext()
    {
        Collection<IssueType> requirementTypes = itmm.getRequirementIssueTypes();
        Collection<IssueType> defectTypes = itmm.getDefectIssueTypes();

        availableIssueTypes = getIssueTypeBeans(issueTypeManager.getIssueTypes());
        requirementIssueTypes = getIssueTypeBeans(requirementTypes);
        defectIssueTypes = getIssueTypeBeans(defectTypes);
    }
    
    private List<IssueTypeBean> getIssueTypeBeans(Collection<IssueType> specifiedTypes)
    {
        // Iterables.transform gives a lazy view, and Lists.newArrayList walks it once, so each
        // bean is built exactly once and the result is an independent mutable list.
        return Lists.newArrayList(Iterables.transform(specifiedTypes,new Function<IssueType,IssueTypeBean>()
        {
            @Override
            public IssueTypeBean apply(@Nullable final IssueType input)
            {
                return new IssueTypeBean(input);
            }
        }));
    }

    // The analytics event is published before any check, so even a save that returns ERROR is
    // counted.
    @RequiresXsrfCheck
    public String doSave()
    {
        publisherService.publish(AnalyticsEventType.CONFIGURATION_ISSUE_TYPE_MAPPING_SAVED);
        
        boolean hasNoAvailableIssueTypes = this.availableIssueTypeIds == null || this.availableIssueTypeIds.isEmpty();
        boolean hasNoRequirementIssueTypes = this.requirementIssueTypeIds == null || this.requirementIssueTypeIds.isEmpty();
        boolean hasNoDefectIssueTypes = this.defectIssueTypeIds == null  || this.defectIssueTypeIds.isEmpty();
        // Rejects the request only when all three ID strings are null or empty; one non-empty
        // string is enough to continue.
        if (hasNoAvailableIssueTypes && hasNoRequirementIssueTypes && hasNoDefectIssueTypes)
        {
            return ERROR;
        }

        // Becomes true once any stored value differs from what was submitted. It decides the cache
        // reset and reindex prompt, and it is passed on as needsReindex.
        boolean updated = false;        
        try {
            // Save SubRequirements as Sub-Tasks configuration
            boolean subReqAsSubTasksSelected = ON_OPTION.equalsIgnoreCase(this.subRequirementsAsIssueSubTasksEnabledOption);
            // Writes only on a real change, so re-saving the same checkbox state leaves updated
            // false.
            if (subReqAsSubTasksSelected != this.ravenConfig.isSubRequirementsAsSubTasksEnabled())
            {
                ravenConfig.setSubRequirementsAsSubTasksEnabled(subReqAsSubTasksSelected);
                updated |= true;
            }
            boolean isEpicStorySelected = ON_OPTION.equalsIgnoreCase(this.epicStoryRelationOption);
            if (isEpicStorySelected != this.ravenConfig.isEpicStoryRelationEnabled())
            {
                ravenConfig.setEpicStoryRelationEnabled(isEpicStorySelected);
                updated |= true;
            }
            // Link-type settings are handled only while sub-tasks mode is off. When it is on, the
            // stored link type and descriptions are left as they were.
            if(!subReqAsSubTasksSelected)
            {
                // Check and save configuration
                if(!"NONE".equals(this.subRequirementsLinkType))
                {
                    String conf = ravenConfig.getSubRequirementsLinkType();
                    if(conf == null || !conf.equals(this.subRequirementsLinkType))
                    {
                        ravenConfig.setSubRequirementsLinkType(this.subRequirementsLinkType);
                        updated |= true;
                    }
                    
                    // If no link type has this name, the name has already been stored but the
                    // descriptions keep their old values.
                    IssueLinkType ilt = Iterables.getFirst(issueLinkTypeManager.getIssueLinkTypesByName(this.subRequirementsLinkType),null);
                    if(ilt != null)
                    {
                        // With direction "outward" on a type whose outward label is "blocks" and
                        // inward label is "is blocked by", the description becomes "blocks" and
                        // its opposite "is blocked by". Only the description is compared to decide
                        // updated.
                        if(this.subRequirementsLinkDirection.equals("outward"))
                        {
                            updated |= !Objects.equals(ilt.getOutward(), ravenConfig.getSubRequirementsLinkDescription());
                            ravenConfig.setSubRequirementsLinkDescription(ilt.getOutward());
                            ravenConfig.setSubRequirementsLinkOppositeDescription(ilt.getInward());
                        }
                        else if(this.subRequirementsLinkDirection.equals("inward"))
                        {
                            // Mirror of the outward case: the inward label becomes the description
                            // and the outward label its opposite.
                            updated |= !Objects.equals(ilt.getInward(), ravenConfig.getSubRequirementsLinkDescription());
                            ravenConfig.setSubRequirementsLinkDescription(ilt.getInward());
                            ravenConfig.setSubRequirementsLinkOppositeDescription(ilt.getOutward());
                        }
                    }
                }
                else
                {
                    // Counts as a change only when a link type was stored before.
                    updated |= ravenConfig.getSubRequirementsLinkType() != null;
                    ravenConfig.setSubRequirementsLinkType(null);
                    ravenConfig.setSubRequirementsLinkOppositeDescription(null);
                    ravenConfig.setSubRequirementsLinkDescription(null);
                }
            }
            
            // Save the defect/issue type mapping
            updated |= configService.saveDefectIssueTypeIds(this.defectIssueTypeIds) | configService.saveRequirementIssueTypeIds(requirementIssueTypeIds);

            // The mapping save above joins its two calls with the non-short-circuit |, so both ID
            // lists are saved whatever the first call returns. The steps below run only after a
            // change.
            if(updated)
            {
                // Reset Req Coverage Persistence when configuration changes
                cachedRequirementCoverageService.reset();
    
                reindexMessageManager.pushMessage(UserUtil.getLoggedInUser(), "Xray");
                cacheRegistry.invalidate("config_changed");
            }
            
            this.success = true;
        }
        catch (final Exception e) {
            // Writes already made in the try block are not undone, so a failure part-way leaves
            // the earlier settings saved. The exception message is shown to the user through the
            // i18n text.
            LOG.error("Error saving issue type mappings", e);
            addErrorMessage(i18n.getText("issue-type-mapping-configuration.error.saving-mapping", e.getMessage()));
            return ERROR;
        }
        
        // needsReindex carries updated as "true" or "false", and the redirect makes the browser
        // load the form again.
        return this.getRedirect("/secure/admin/views/XrayIssueTypeMappingConfiguration.jspa?saveSuccess=true&needsReindex="+updated);
    }
    
    // Plain execution renders the same form as doDefault.
    @RuntimeMethodFlag
    @Override
    protected String doExecute() throws Exception
    {
        return doDefault();
    }

    // Null when no save has finished in this action instance.
    public Boolean getSuccess()
    {
        return success;
    }

    public List<IssueTypeBean> getRequirementIssueTypes()
    {
        return requirementIssueTypes;
    }

    public List<IssueTypeBean> getDefectIssueTypes()
    {
        return defectIssueTypes;
    }

    public List<IssueTypeBean> getAvailableIssueTypes()
    {
        return availableIssueTypes;
    }

    // Filled from the submitted form. doSave passes this string unparsed to
    // RavenConfigurationService, whose boolean result feeds updated.
    public void setRequirementIssueTypeIds(String requirementIssueTypeIds)
    {
        this.requirementIssueTypeIds = requirementIssueTypeIds;
    }

    public void setDefectIssueTypeIds(String defectIssueTypeIds)
    {
        this.defectIssueTypeIds = defectIssueTypeIds;
    }

    // doSave only checks this for null or empty.
    public void setAvailableIssueTypeIds(String availableIssueTypeIds)
    {
        this.availableIssueTypeIds = availableIssueTypeIds;
    }

    public String getSubRequirementsAsIssueSubTasksEnabledOption()
    {
        return subRequirementsAsIssueSubTasksEnabledOption;
    }

    public void setSubRequirementsAsIssueSubTasksEnabledOption(String subRequirementsAsIssueSubTasksEnabledOption)
    {
        this.subRequirementsAsIssueSubTasksEnabledOption = subRequirementsAsIssueSubTasksEnabledOption;
    }

    // Reflects the stored config loaded by doDefault, not the submitted checkbox.
    public boolean isSubRequirementsAsIssueSubTasksEnabled()
    {
        return subRequirementsAsIssueSubTasksEnabled;
    }

    public List<RavenIssueLink> getIssueLinkTypes()
    {
        return issueLinkTypes;
    }

    public String getSubRequirementsLinkType()
    {
        return subRequirementsLinkType;
    }

    public void setSubRequirementsLinkType(String subRequirementsLinkType)
    {
        this.subRequirementsLinkType = subRequirementsLinkType;
    }

    public String getSubRequirementsLinkDirection()
    {
        return subRequirementsLinkDirection;
    }

    public void setSubRequirementsLinkDirection(String subRequirementsLinkDirection)
    {
        this.subRequirementsLinkDirection = subRequirementsLinkDirection;
    }

    // Null until doDefault finds the configured link type.
    public String getSubRequirementsLinkOutward()
    {
        return subRequirementsLinkOutward;
    }

    public String getSubRequirementsLinkInward()
    {
        return subRequirementsLinkInward;
    }

    public boolean isEpicStoryRelation()
    {
        return epicStoryRelation;
    }

    // doSave does not read this flag; the submitted state arrives through epicStoryRelationOption.
    public void setEpicStoryRelation(boolean epicStoryRelation)
    {
        this.epicStoryRelation = epicStoryRelation;
    }

    public String getEpicStoryRelationOption()
    {
        return epicStoryRelationOption;
    }

    public void setEpicStoryRelationOption(String epicStoryRelationOption)
    {
        this.epicStoryRelationOption = epicStoryRelationOption;
    }

    // Looks up the Beamer settings for the issue-type mapping admin page through
    // BeamerCacheService.
    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Issue_Mapping);
    }
}
