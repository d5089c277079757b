/*
 * Label-based field that holds test environment names on an issue and publishes an event whenever
 * they are created or changed. updateValue reads the names before and after saving and publishes
 * the new set along with the removed and added names. A "__NULL__" marker stands for a change from
 * or to an empty value. Rendering also tells the template whether an Apwide integration is
 * available. That requires two plugins to be enabled at compatible versions and a global setting
 * to be "true".
 */
package com.soldara.raven.customfield;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.ProjectImportLabelFieldParser;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.common.collect.Sets;
import com.soldara.raven.event.TestEnvironmentCreatedEvent;
import com.soldara.raven.event.TestEnvironmentUpdatedEvent;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.RavenCollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;

public class TestEnvironmentCustomFieldType extends LabelsCFType {

    // holydev plugin versions (prefixes) that are not supported
    private static final String holydevPluginKey = "com.holydev.env.plugin.jira-holydev-env-plugin";
    /**
     * Entries are version prefixes checked with startsWith: installed version "5.3.2" matches
     * "5.3" and is rejected, while "6.0.1" matches none and passes.
     */
    private static final Set<String> excludedHolydevVersions = Sets.newHashSet(
            "0.", "1.", "2.", "3.", "4.", "5.0", "5.1", "5.2", "5.3", "5.4", "5.5"
    );

    private static final String apwidePluginKey = "com.apwide.env-xray-integration";
    private static final Set<String> allowedApwideVersions = Sets.newHashSet("1.0");
    private static final String apwideEnabledSettingKey = "com.apwide.env.xray.integration:enabled";

    private final EventPublisher eventPublisher;
    private final PluginSettings pluginSettings;
    private final RavenIssueTypeService issueTypeService;
    private final JiraBaseUrls jiraBaseUrls;

    public TestEnvironmentCustomFieldType(JiraAuthenticationContext jiraAuthenticationContext, IssueManager issueManager,
                                          GenericConfigManager genericConfigManager, LabelUtil labelUtil, LabelManager labelManager,
                                          ProjectImportLabelFieldParser projectImportLabelFieldParser, JiraBaseUrls jiraBaseUrls,
                                          EventPublisher eventPublisher, PluginSettingsFactory pluginSettingsFactory, RavenIssueTypeService issueTypeService) {
        super(jiraAuthenticationContext, issueManager, genericConfigManager, labelUtil, labelManager, projectImportLabelFieldParser, jiraBaseUrls);

        this.jiraBaseUrls = jiraBaseUrls;
        this.eventPublisher = eventPublisher;
        // Global plugin settings are obtained once here and read on every render through
        // isApwideEnabledInSettings.
        pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.issueTypeService = issueTypeService;
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> params = super.getVelocityParameters(issue, field, fieldLayoutItem);

        // The integration check runs on every render, so changes to the plugins or settings take
        // effect without a restart.
        params.put("useApwide", isApwideIntegrationAvailable());
        params.put("host", jiraBaseUrls.baseUrl());

        return params;
    }

    @Override
    public Set<Label> getValueFromIssue(CustomField field, Issue issue) {
        Set<Label> labels = super.getValueFromIssue(field, issue);
        // Never returns null: a missing value becomes a new, mutable empty set.
        return labels == null ? new HashSet<>() : labels;
    }

    private Set<String> getEnvironmentNames(CustomField field, Issue issue) {
        // Reads the parent's value directly; a null value becomes an immutable empty name set.
        Set<Label> labelSet = super.getValueFromIssue(field, issue);
        return Optional.ofNullable(labelSet)
            .map(this::toLabelNames)
            .orElse(Collections.emptySet());
    }

    private Set<String> toLabelNames(Set<Label> labels) {
        return labels.stream().map(Label::getLabel).collect(Collectors.toSet());
    }

    @Override
    public void createValue(CustomField field, Issue issue, @Nonnull Set<Label> value) {
        super.createValue(field, issue, value);
        // The event carries the plain label strings, not the Label objects.
        eventPublisher.publish(new TestEnvironmentCreatedEvent(issue, toLabelNames(value)));
    }

    @Override
    public void updateValue(CustomField field, Issue issue, Set<Label> value) {
        // Names are read before the save and again after it, so newValues reflects what was
        // actually stored.
        Set<String> previousValues = getEnvironmentNames(field, issue);
        super.updateValue(field, issue, value);
        Set<String> newValues = getEnvironmentNames(field, issue);

        Collection<String> removedValues = RavenCollectionUtils.collectionSubtract(previousValues, newValues);
        Collection<String> addedValues = RavenCollectionUtils.collectionSubtract(newValues, previousValues);

        // marks a change from or to an empty value
        if (CollectionUtils.isEmpty(previousValues) && CollectionUtils.isNotEmpty(newValues)) {
            removedValues = RavenCollectionUtils.collectionAdd(removedValues, "__NULL__");
        } else if (CollectionUtils.isEmpty(newValues) && CollectionUtils.isNotEmpty(removedValues)) {
            addedValues = RavenCollectionUtils.collectionAdd(addedValues, "__NULL__");
        }

        eventPublisher.publish(new TestEnvironmentUpdatedEvent(issue, newValues, removedValues, addedValues));
    }

    /**
     * Both plugins must be enabled in a supported version and the integration must be enabled in the settings.
     */
    private boolean isApwideIntegrationAvailable() {
        return isPluginCompatible(holydevPluginKey, excludedHolydevVersions)
                && isPluginCompatible(apwidePluginKey, allowedApwideVersions)
                && isApwideEnabledInSettings();
    }

    private boolean isApwideEnabledInSettings() {
        // A missing setting counts as disabled; the stored value is compared case-insensitively,
        // so "TRUE" also enables the integration.
        return Optional.ofNullable(pluginSettings.get(apwideEnabledSettingKey))
                .map(Object::toString)
                .filter(s -> s.equalsIgnoreCase("true"))
                .isPresent();
    }

    private boolean isPluginCompatible(@Nonnull String pluginKey, @Nonnull Set<String> excludedVersions) {
        // The enabled check comes first, so the version lookup only runs for an enabled plugin.
        return ComponentAccessor.getPluginAccessor().isPluginEnabled(pluginKey)
                && isPluginVersionAllowed(pluginKey, excludedVersions);
    }

    private boolean isPluginVersionAllowed(String pluginKey, Set<String> excludedVersions) {
        // Returns false when the plugin is not installed, and also when its version starts with
        // any of the given prefixes.
        return Optional.ofNullable(ComponentAccessor.getPluginAccessor().getPlugin(pluginKey))
                .map(p -> p.getPluginInformation().getVersion())
                .filter(installedVersion -> excludedVersions.stream().noneMatch(installedVersion::startsWith))
                .isPresent();
    }
}
