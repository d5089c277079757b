/*
 * Builds read-only snapshots of plugin configuration for export. Both tree methods go through
 * buildConfiguration, which creates a root section and adds one leaf per configuration key that
 * has a known type, placed under the section path of the key's group. It then adds one leaf per
 * ExtraConfigGroup at that group's path. The global and test run trees differ only in the property
 * reader and in which extra leaf builder is used. The three map methods read straight from Jira's
 * issue type and status managers and from the custom field lookup.
 */
package com.soldara.raven.configuration;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.CustomField;
import com.soldara.raven.configuration.node.ConfigLeaf;
import com.soldara.raven.configuration.node.ConfigNode;
import com.soldara.raven.configuration.node.ConfigSection;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.RavenProperties;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationExportServiceImpl implements ConfigurationExportService {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationExportServiceImpl.class);

    private final IssueTypeManager issueTypeManager;

    private final StatusManager statusManager;

    private final ExtraConfigService extraConfigService;

    /**
     * Stored as the id for a CustomFieldKey whose field cannot be found, so that key still gets an
     * entry instead of a null value.
     */
    private static final String MISSING_ID = "-1";

    public ConfigurationExportServiceImpl(IssueTypeManager issueTypeManager, StatusManager statusManager, ExtraConfigService extraConfigService) {
        this.issueTypeManager = issueTypeManager;
        this.statusManager = statusManager;
        this.extraConfigService = extraConfigService;
    }

    @Override
    public ConfigNode getGlobalConfiguration() {
        // Global view: values come from readProperty, and the extra leaves come from
        // getConfiguration.
        return buildConfiguration(RavenConfigurationKey::readProperty, extraConfigService::getConfiguration);
    }

    private void addEntries(ConfigSection rootSection, Function<ExtraConfigGroup,ConfigLeaf> leafFunction){
        // Extra groups go into the same tree after the keyed values, so they can reuse sections
        // the values already created.
        Stream.of(ExtraConfigGroup.values()).forEach(g-> addEntry(rootSection, g, leafFunction));
    }

    @Override
    public Map<String, Object> getIssueTypeMap() {
        // Collectors.toMap builds a HashMap keyed by issue type id, so iteration order is not the
        // manager's order; a repeated id would make it throw IllegalStateException.
        return issueTypeManager.getIssueTypes().stream().collect(Collectors.toMap(IssueConstant::getId, IssueConstant::getName));
    }

    @Override
    public Map<String,String> getCustomFieldIds(){

        // The LinkedHashMap keeps the entries in the order of CustomFieldKey.values().
        final Map<String,String> nodeMap = new LinkedHashMap<>();

        Stream.of(CustomFieldKey.values()).forEach(cf -> putCustomField(nodeMap, cf));

        return nodeMap;
    }

    @Override
    public ConfigNode getTestRunConfiguration() {
        // Test run view: values come from readPropertyValue, and the extra leaves come from
        // getDescriptionConfiguration, whose status maps carry a Description field.
        return buildConfiguration(RavenConfigurationKey::readPropertyValue, extraConfigService::getDescriptionConfiguration);
    }

    private ConfigNode buildConfiguration (BiFunction<RavenConfigurationKey, Integer, Object> readPropertyFunction, Function<ExtraConfigGroup,ConfigLeaf> leafFunction){
        final ConfigSection rootSection = new ConfigSection("Xray Global Configurations");

        // Keyed values are added first, then the extra groups.
        addConfigValues(rootSection, readPropertyFunction);

        addEntries(rootSection, leafFunction);

        return rootSection;
    }

    private void putCustomField(Map<String,String> nodeMap , CustomFieldKey key) {
        CustomField cf = CustomFieldUtil.getCustomField(key);
        String fieldId = cf == null ? MISSING_ID : cf.getId();
        nodeMap.put(key.getName(), fieldId);
    }

    @Override
    public Map<String,String> getStatusMap(){
        return statusManager.getStatuses().stream().collect(Collectors.toMap(IssueConstant::getId, IssueConstant::getName));
    }

    private List<String> getPathSegments(RavenConfigurationKey configKey) {
        // For example, a group path 'a/b' becomes [a, b]. StringUtils.split drops empty tokens, so
        // '/a//b/' gives the same list, and an empty path gives an empty list, which puts the leaf
        // directly under the root.
        return Arrays.stream(splitPath(configKey)).collect(Collectors.toList());
    }

    private String[] splitPath(RavenConfigurationKey configKey) {
        return StringUtils.split(configKey.getGroup().getPath(),"/");
    }

    private void addEntry(ConfigSection parentNode, ExtraConfigGroup configGroup, Function<ExtraConfigGroup,ConfigLeaf> leafFunction) {
        addPath(parentNode, configGroup.getPathSegments(), leafFunction.apply(configGroup));
    }

    /**
     * Walks the segments recursively and attaches the leaf once none remain. With [a, b]: under
     * the root it finds or creates section a and recurses with [b]; under a it finds or creates b
     * and recurses with []; it adds the leaf to b, then on the way back adds b to a and a to the
     * root.
     */
    private void addPath(ConfigSection parentNode,  List<String> pathSegments, ConfigLeaf leaf) {

        if(pathSegments.isEmpty()){
            parentNode.addChild(leaf);
            return;
        }

        String nextSection = pathSegments.get(0);

        // Only sections are matched, so a leaf with the same name is passed over; a new section is
        // created only when no child section has this name.
        ConfigSection localSection = parentNode.getChildren().stream()
                .filter(c -> c instanceof ConfigSection)
                .filter(c -> c.getName().equals(nextSection))
                .findFirst()
                .map(c -> (ConfigSection)c)
                .orElseGet(() -> new ConfigSection(nextSection));

        // Consumes the segment from the caller's own list, so the list must be modifiable, and it
        // ends up empty.
        pathSegments.remove(0);

        addPath(localSection, pathSegments, leaf);

        // The child is attached only after its subtree is filled, on the way back out of the
        // recursion.
        parentNode.addChild(localSection);
    }

    private void addConfigValues(ConfigSection rootSection, BiFunction<RavenConfigurationKey,Integer,Object> readPropertyFunction) {

        // The map from collectConfigTypes has no fixed order; each key becomes a leaf named by
        // getKey, with a value computed by the reader from the key and its type.
        collectConfigTypes().forEach((k,v) -> {
            List<String> pathSegments = getPathSegments(k);

            addPath(rootSection,pathSegments, new ConfigLeaf(k.getKey(), readPropertyFunction.apply(k, v)));
        });
    }

    private Map<RavenConfigurationKey,Integer> collectConfigTypes() throws IllegalStateException {

        // Maps every configuration key to its type from RavenProperties; an empty Optional marks a
        // key whose property is missing.
        Map<RavenConfigurationKey,Optional<Integer>> configTypesWithErrors =
                Stream.of(RavenConfigurationKey.values())
                        .collect(Collectors.toMap(Function.identity(), RavenProperties::getType));

        List<RavenConfigurationKey> errorKeys =
                configTypesWithErrors.entrySet().stream().filter(e -> !e.getValue().isPresent())
                        .map(Map.Entry::getKey).collect(Collectors.toList());

        // Missing keys are only logged at debug level and are left out of the tree, so the export
        // still completes.
        errorKeys.forEach(this::logMissingProperty);

        // Empty entries were filtered out above, so orElseThrow cannot fire here; it only unwraps
        // the Optional.
        return configTypesWithErrors.entrySet().stream().filter(e -> !errorKeys.contains(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().orElseThrow(() -> new IllegalStateException("Invalid config type"))));
    }

    private void logMissingProperty(RavenConfigurationKey configurationKey) {
        log.debug("property '{}' does not exist", configurationKey.getKey());
    }
}
