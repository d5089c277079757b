/*
 * Finds agile plugin data in Jira: the plugin's version from the plugin registry, the Epic Link
 * and Sprint custom fields by their type keys, the Epic issue type by its name, and one lazily
 * created SprintServiceWrapper. Field lookups scan the custom field list on every call; only the
 * plugin version and the sprint service wrapper are cached.
 */
package com.soldara.raven.gh;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.util.PlatformUtils;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class GreenHopperIntegration {

    private static final Logger LOG = LoggerFactory.getLogger(GreenHopperIntegration.class);

    /**
     * GhServiceWrapper also uses this plugin key to find the plugin's modules; the field type keys
     * below add a suffix to it, so SPRINT_KEY becomes "com.pyxis.greenhopper.jira:gh-sprint".
     */
    public static final String PLUGIN_KEY = "com.pyxis.greenhopper.jira";
    public static final String SPRINT_KEY = PLUGIN_KEY + ":gh-sprint";
    public static final String EPIC_LINK_KEY = PLUGIN_KEY + ":gh-epic-link";
    public static final String EPIC_STATUS_KEY = PLUGIN_KEY + ":gh-epic-status";

    private final PluginAccessor pluginAccessor;
    private final CustomFieldManager customFieldManager;
    private final IssueTypeManager issueTypeManager;
    private volatile Integer cachedVersion = null;
    private volatile SprintServiceWrapper sprintService = null;


    public GreenHopperIntegration(PluginAccessor pluginAccessor, CustomFieldManager customFieldManager, IssueTypeManager issueTypeManager) {
        this.pluginAccessor = pluginAccessor;
        this.customFieldManager = customFieldManager;
        this.issueTypeManager = issueTypeManager;
    }

    /**
     * The first call fetches the version and caches it; a failed fetch caches 0, so it is not
     * retried.
     */
    public int getVersion() {
        if(cachedVersion == null)
            cachedVersion = fetchVersion();

        return cachedVersion;
    }

    private int fetchVersion() {
        try {
            final Plugin plugin = pluginAccessor.getPlugin( PLUGIN_KEY );
            if(plugin == null)
                return 0;

            final PluginInformation pluginInformation = plugin.getPluginInformation();
            if(pluginInformation == null)
                return 0;

            return PlatformUtils.getVersionSignature( pluginInformation.getVersion() );
        }
        catch( Exception e ) {
            // Any exception while reading plugin data is logged and reported as 0, the same value
            // as a missing plugin or missing plugin information.
            LOG.warn( "{} cannot figure out GH version", this, e );
            return 0;
        }
    }

    public CustomField getEpicLinkField() {
        LOG.debug("============  Get Epic Link ============");
        // The lookup by the name "Epic Link" only logs the matching IDs; the loop below chooses
        // the returned field by its type key.
        customFieldManager.getCustomFieldObjectsByName( "Epic Link" ).forEach(field -> LOG.debug("{} epic link with id found", field.getId()));
        // Returns the first custom field whose type key equals EPIC_LINK_KEY, or null when none
        // matches.
        for( final CustomField field : (List<CustomField>) (List) customFieldManager.getCustomFieldObjects() ) {
            if( isEpicLinkField( field ) ) {
                LOG.debug("Epic link returned: {}", field.getId());
                return field;
            }
        }
        return null;
    }

    public Optional<IssueType> getEpicIssueType(){
        // Matches the name "Epic" exactly and case-sensitively, and takes the first such type.
        return issueTypeManager.getIssueTypes().stream().filter(issueType -> issueType.getName().equals("Epic")).findFirst();
    }

    public boolean isEpicIssue(Issue issue){
        Optional<IssueType> issueType = getEpicIssueType();
        // When no Epic issue type exists, no issue counts as an epic.
        if(issueType.isPresent()){
            return issueType.get().equals(issue.getIssueType());
        }
        return false;
    }

    static boolean isEpicLinkField( final CustomField field ) {
        return EPIC_LINK_KEY.equals( field.getCustomFieldType().getKey() );
    }

    @Nullable
    public CustomField getSprintField() {
        final Collection<CustomField> sprintFields = customFieldManager.getCustomFieldObjectsByName( "Sprint" );
        // A single field named "Sprint" is returned without checking its type; with zero or
        // several fields of that name, the type-key scan below decides.
        if( sprintFields.size() == 1 )
            return sprintFields.iterator().next();

        for( final CustomField field : (List<CustomField>) (List) customFieldManager.getCustomFieldObjects() ) {
            if( isSprintField( field ) ) {
                return field;
            }
        }

        return null;
    }

    static boolean isSprintField( final CustomField field ) {
        return SPRINT_KEY.equals( field.getCustomFieldType().getKey() );
    }

    /**
     * Null when no epic link field exists.
     */
    @Nullable
    public String getEpicLinkId() {
        final CustomField epicField = getEpicLinkField();
        return epicField != null ? epicField.getId() : null;
    }

    public SprintServiceWrapper getSprintService() {
        // Creates the wrapper once; the wrapper resolves the sprint service on its own when it is
        // first used.
        if( sprintService == null )
            sprintService = new SprintServiceWrapper();
        return sprintService;
    }
}
