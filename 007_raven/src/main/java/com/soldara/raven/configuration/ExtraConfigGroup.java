package com.soldara.raven.configuration;

import com.soldara.raven.configuration.node.ConfigLeaf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Exported configuration that is not a stored setting: the test and test step statuses, each with the leaf it
 * exports and the leaf with descriptions.
 */
public enum ExtraConfigGroup
{
    /**
     * Both entries share one group and are listed together; each pairs an exported leaf with a
     * leaf holding descriptions.
     */
    TEST_STATUSES(ConfigGroup.MANAGE_TEST_STATUSES_PREFERENCES, ExtraConfigService::getTestStatuses,
            ExtraConfigService::getTestStatusesWithDescription),
    TEST_STEP_STATUSES(ConfigGroup.MANAGE_TEST_STATUSES_PREFERENCES, ExtraConfigService::getTestStepStatuses,
            ExtraConfigService::getTestStepStatusesWithDescription);

    private final ConfigGroup group;

    /**
     * Package-private, so only code in this package turns a service into the exported leaf.
     */
    final Function<ExtraConfigService, ConfigLeaf> leafFunction;

    final Function<ExtraConfigService, ConfigLeaf> descriptionLeafFunction;

    ExtraConfigGroup(ConfigGroup group, Function<ExtraConfigService, ConfigLeaf> leafFunction,
            Function<ExtraConfigService, ConfigLeaf> descriptionLeafFunction)
    {
        this.group = group;
        this.leafFunction = leafFunction;
        this.descriptionLeafFunction = descriptionLeafFunction;
    }

    /**
     * The sections of the group's path, in a new list the caller may change.
     */
    public List<String> getPathSegments()
    {
        // Copied because Arrays.asList is fixed-size and adding to it would throw. "Custom
        // Fields/Test Set Status/Versions" gives three sections.
        return new ArrayList<>(Arrays.asList(group.getPath().split("/")));
    }
}
