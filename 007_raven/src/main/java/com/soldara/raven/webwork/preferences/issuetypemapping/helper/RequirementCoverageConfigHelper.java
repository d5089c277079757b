/*
 * Backs the requirement-coverage preferences form. The init methods fill one
 * RequirementCoverageVars holder with the issue types, sub-requirement flags and link-type choices
 * to render. The setters write submitted form values into that same holder. save compares those
 * values with RavenConfiguration, writes the differences and, when anything changed, runs
 * postRequirementConfigChanges to drop cached data and push a reindex message. The holder is
 * created once per helper, so submitted values must be set before save reads them. Issue type
 * lists come from an internal IssueTypeListInitializer built from the injected managers.
 */
package com.soldara.raven.webwork.preferences.issuetypemapping.helper;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.project.ProjectManager;
import com.google.common.collect.Iterables;
import com.soldara.raven.cache.CacheRegistry;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.configuration.activecontextware.config.ConfigStringValue;
import com.soldara.raven.configuration.activecontextware.config.LinkSettings;
import com.soldara.raven.configuration.activecontextware.config.SubRequirementConfig;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.dao.IssueLinkDAO;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.webwork.preferences.RavenIssueLink;
import com.soldara.raven.webwork.preferences.issuetypemapping.velocity.IssueTypeListVars;
import com.soldara.raven.webwork.preferences.issuetypemapping.velocity.RequirementCoverageVars;
import com.soldara.raven.webwork.preferences.issuetypemapping.velocity.SubRequirementSectionVars;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;

public class RequirementCoverageConfigHelper {

    /**
     * Checkbox values are compared case-insensitively against this; any other value, including
     * null, counts as off.
     */
    protected static final String ON_OPTION = "on";
    private final RequirementCoverageVars requirementCoverageVars;
    private final RavenConfiguration ravenConfig;
    private final RavenConfigurationService ravenConfigService;
    private final CachedRequirementCoverageService cachedRequirementCoverageService;
    private final ReindexMessageManager reindexMessageManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final CacheRegistry cacheRegistry;
    private final IssueLinkDAO issueLinkDAO;
    private final IssueTypeListInitializer issueTypeListInitializer;

    public RequirementCoverageConfigHelper(IssueLinkTypeManager issueLinkTypeManager,
                                           CachedRequirementCoverageService cachedRequirementCoverageService,
                                           IssueLinkDAO issueLinkDAO,
                                           ReindexMessageManager reindexMessageManager,
                                           CacheRegistry cacheRegistry,
                                           IssueTypeSchemeManager issueTypeSchemeManager,
                                           IssueTypeManager issueTypeManager,
                                           IssueTypeMappingManager issueTypeMappingManager,
                                           ProjectManager projectManager,
                                           RavenConfiguration ravenConfig,
                                           RavenConfigurationService ravenConfigService) {
        this.cachedRequirementCoverageService = cachedRequirementCoverageService;
        this.reindexMessageManager = reindexMessageManager;
        this.cacheRegistry = cacheRegistry;
        this.issueLinkDAO = issueLinkDAO;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.ravenConfig = ravenConfig;
        this.ravenConfigService = ravenConfigService;
        requirementCoverageVars = new RequirementCoverageVars();
        issueTypeListInitializer = new IssueTypeListInitializer(issueTypeSchemeManager, issueTypeManager, issueTypeMappingManager, projectManager);
    }

    /**
     * Called by save only when something changed. It clears the requirement coverage cache, the
     * "config_changed" registry entry and the issue link DAO, then marks the configuration as
     * changed.
     */
    public void postRequirementConfigChanges() {
        cachedRequirementCoverageService.invalidateCache();
        // The reindex message is only pushed when a user is logged in; the remaining invalidation
        // steps run either way.
        UserUtil.getLoggedInUserOpt().ifPresent((loggedInUser) -> reindexMessageManager.pushMessage(loggedInUser, "Xray"));
        cacheRegistry.invalidate("config_changed");
        issueLinkDAO.invalidateAll();
        ravenConfig.markChanged();
    }

    /**
     * Replaces the rendered requirement types with the mapped ones, filtered by the context's
     * project scheme when the context is a project.
     */
    public void initMappedRequirementIssueTypes(ActiveContext context) {
        getRequirementCoverageVars().getIssueTypeListVars().setTypesToRender(issueTypeListInitializer.initRequirementIssueTypeMappingVars(context));
    }

    /**
     * Creates a fresh SubRequirementSectionVars on each call and replaces the one in the holder,
     * so any values set earlier through the setters are discarded.
     */
    public void initSubRequirementSection(ActiveContext context) {
        SubRequirementConfig srConfig = ravenConfig.getSubRequirementConfig(context);

        SubRequirementSectionVars subRequirementSectionVars = new SubRequirementSectionVars();

        subRequirementSectionVars.setSubRequirementsAsIssueSubTasksEnabled(srConfig.isAsIssueSubTasksEnabled());
        subRequirementSectionVars.setEpicStoryRelation(srConfig.isEpicStoryRelation());
        // The offered link types leave out those with a null inward name and those whose inward
        // and outward names are identical.
        subRequirementSectionVars.setIssueLinkTypes(getIssueLinkTypes());

        LinkSettings linkSettings = srConfig.getLinkSettings();
        ConfigStringValue configStringValue = linkSettings.getConfigStringValue();
        String linkType = configStringValue.getValue();
        // When a link type is stored, it is looked up by name and the first match is used.
        if(!configStringValue.isNone()) {
            IssueLinkType issueLinkType = Iterables.getFirst(issueLinkTypeManager.getIssueLinkTypesByName(linkType), null);
            if(issueLinkType != null) {
                // Example: a type with outward "blocks" and inward "is blocked by" gives the
                // outward option "blocks -> is blocked by" and the inward option "is blocked by ->
                // blocks".
                subRequirementSectionVars.setSubRequirementsLinkOutward(issueLinkType.getOutward() + " -> " + issueLinkType.getInward());
                subRequirementSectionVars.setSubRequirementsLinkInward(issueLinkType.getInward() + " -> " + issueLinkType.getOutward());
                // The direction label is only filled in when an outward link name has been stored.
                if(linkSettings.getOutwardDirection() != null)
                    subRequirementSectionVars.setSubRequirementsLinkDirection(linkSettings.getOutwardDirection() + " -> " + linkSettings.getInwardDirection());
            }
            else {
                 // A stored name that matches no current link type is shown as "none", the same
                 // value that save treats as clearing the link settings.
                 linkType = "none";
            }
        }
        subRequirementSectionVars.setSubRequirementsLinkType(linkType);

        getRequirementCoverageVars().setSubRequirementSectionVars(subRequirementSectionVars);
    }

    /**
     * `|=` does not short-circuit, so saveSubRequirementSection always runs even when the issue
     * type ids already changed. The return value tells whether any setting changed.
     */
    public boolean save(ActiveContext context) {
        boolean changed = false;
        // saveIssueTypeIds reports whether it changed the stored ids for this context.
        changed |= ravenConfigService.saveIssueTypeIds(context, getRequirementIssueTypeListVars().getIdsToSave());
        changed |= saveSubRequirementSection(context);
        if(changed)
            postRequirementConfigChanges();

        return changed;
    }

    /**
     * Returns true when the sub-task flag, the epic-story flag or the stored link type name
     * differs from the submitted value. Writing the inward and outward link names, and clearing
     * the settings for "none", do not set changed, so those writes alone do not trigger
     * postRequirementConfigChanges.
     */
    private boolean saveSubRequirementSection(ActiveContext context) {
        SubRequirementSectionVars vars = getSubRequirementSectionVars();

        boolean changed = false;

        boolean enabled = ON_OPTION.equalsIgnoreCase(vars.getSubRequirementsAsIssueSubTasksEnabledOption());
        if(enabled != ravenConfig.isAsSubTasksEnabled(context)) {
            ravenConfig.setAsSubTasksEnabled(context, enabled);
            changed = true;
        }

        boolean epicStoryEnabled = ON_OPTION.equalsIgnoreCase(vars.getEpicStoryRelationOption());
        if(epicStoryEnabled != ravenConfig.isEpicStoryEnabled(context)) {
            ravenConfig.setEpicStoryEnabled(context, epicStoryEnabled);
            changed = true;
        }

        // Link settings are only touched when sub-task mode is off; with it on, the stored link
        // settings stay as they are.
        if(!enabled) {
            final String subRequirementsLinkType = vars.getSubRequirementsLinkType();
            // "none" is matched case-insensitively, so "NONE" also clears the link settings.
            if (!"none".equalsIgnoreCase(subRequirementsLinkType)) {
                ConfigStringValue newConfigStringValue = ravenConfig.getLinkTypeConfig(context);
                // A new ConfigStringValue is stored only when the submitted name differs from the
                // stored one.
                if(!newConfigStringValue.getValue().equals(subRequirementsLinkType)) {
                    newConfigStringValue = new ConfigStringValue(subRequirementsLinkType);
                    ravenConfig.setLinkTypeConfig(context, newConfigStringValue);
                    changed = true;
                }

                // If no link type has the submitted name, the name is still saved but the inward
                // and outward link names are left unchanged.
                IssueLinkType issueLinkType = Iterables.getFirst(issueLinkTypeManager.getIssueLinkTypesByName(subRequirementsLinkType), null);

                String subRequirementsLinkDirection = vars.getSubRequirementsLinkDirection();
                if(issueLinkType != null) {
                    // "outward" keeps the type's own orientation, while "inward" swaps it.
                    // Example: for blocks/is blocked by, "inward" stores outward "is blocked by"
                    // and inward "blocks". Any other direction value leaves both names untouched.
                    if("outward".equals(subRequirementsLinkDirection)) {
                        ravenConfig.setOutwardLinkName(context, issueLinkType.getOutward());
                        ravenConfig.setInwardLinkName(context, issueLinkType.getInward());
                    }
                    else if("inward".equals(subRequirementsLinkDirection)) {
                        ravenConfig.setOutwardLinkName(context, issueLinkType.getInward());
                        ravenConfig.setInwardLinkName(context, issueLinkType.getOutward());
                    }
                }
            }
            else {
                // Choosing "none" empties the link type and nulls both link names.
                ravenConfig.setLinkTypeConfig(context, ConfigStringValue.empty());
                ravenConfig.setInwardLinkName(context, (String)null);
                ravenConfig.setOutwardLinkName(context, (String)null);
            }
        }

        return changed;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Setters
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void setRequirementIssueTypeIds(String types) {
        // Holds the submitted id string until save passes it to saveIssueTypeIds.
        getRequirementIssueTypeListVars().setIdsToSave(types);
    }

    /**
     * saveSubRequirementSection acts on this only when it equals "outward" or "inward".
     * initSubRequirementSection fills the same field with a display label such as "a -> b".
     */
    public void setSubRequirementsLinkDirection(String linkDirection) {
        getSubRequirementSectionVars().setSubRequirementsLinkDirection(linkDirection);
    }

    public void setSubRequirementsLinkType(String linkType) {
        getSubRequirementSectionVars().setSubRequirementsLinkType(linkType);
    }

    public void setSubRequirementsAsIssueSubTasksEnabledOption(String asSubTasks) {
        getSubRequirementSectionVars().setSubRequirementsAsIssueSubTasksEnabledOption(asSubTasks);
    }

    public void setEpicStoryRelationOption(String asEpicStoryRelation) {
        getSubRequirementSectionVars().setEpicStoryRelationOption(asEpicStoryRelation);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Getters
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public RequirementCoverageVars getRequirementCoverageVars() {
        return requirementCoverageVars;
    }

    public IssueTypeListVars getRequirementIssueTypeListVars() {
        return getRequirementCoverageVars().getIssueTypeListVars();
    }

    public SubRequirementSectionVars getSubRequirementSectionVars() {
        return getRequirementCoverageVars().getSubRequirementSectionVars();
    }

    /**
     * Example: a type with inward "relates to" and outward "relates to" is dropped, while one with
     * inward "is blocked by" and outward "blocks" is kept.
     */
    private List<RavenIssueLink> getIssueLinkTypes() {
        return issueLinkTypeManager
                .getIssueLinkTypes()
                .stream()
                .filter(issueLinkType -> issueLinkType.getInward() != null)
                .filter(issueLinkType -> !issueLinkType.getInward().equals(issueLinkType.getOutward()))
                .collect(Collectors.toList())
                .stream()
                .map(this::buildIssueLinkTypes)
                .collect(Collectors.toList());
    }

    private RavenIssueLink buildIssueLinkTypes(IssueLinkType issueLinkType) {
        // The outward and inward names are HTML-escaped for rendering; the name and style are
        // passed on unescaped.
        return new RavenIssueLink(issueLinkType.getName(), StringEscapeUtils.escapeHtml(issueLinkType.getOutward()), StringEscapeUtils.escapeHtml(issueLinkType.getInward()), issueLinkType.getStyle());
    }

}
