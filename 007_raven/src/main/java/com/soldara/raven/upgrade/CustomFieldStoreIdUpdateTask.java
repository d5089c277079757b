package com.soldara.raven.upgrade;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.PluginUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade task that points the stored custom field id of each Raven custom field at an existing field: a
 * stored number becomes the full field id ("customfield_" and the number), and a key whose stored id is missing
 * or matches no field gets the id of a field of its custom field type (the one of its name first), so the
 * fields are not created a second time.
 */
@RavenComponent
public class CustomFieldStoreIdUpdateTask implements PluginUpgradeTask {

    private static final Logger LOG = LoggerFactory.getLogger(CustomFieldStoreIdUpdateTask.class);

    private final CustomFieldManager customFieldManager;

    public CustomFieldStoreIdUpdateTask(final CustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager;
    }

    @Override
    public int getBuildNumber() {
        // Build numbers order the upgrade tasks: issue types 1, custom fields 2, link types 3.
        return 2;
    }

    @Override
    public String getShortDescription() {
        return "Updates the stored ids of the Raven custom fields";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        LOG.info("Upgrade task started: update the stored custom field ids.");
        for (final CustomFieldKey customFieldKey : CustomFieldKey.values()) {
            final String storedId = CustomFieldUtil.getStoredCustomFieldId(customFieldKey);
            // A stored id that names an existing field is left unchanged.
            if (storedId != null && customFieldManager.getCustomFieldObject(storedId) != null) {
                continue;
            }
            Optional<CustomField> customField = Optional.empty();
            // isNumeric is false for null. A bare number such as "10100" is looked up as field
            // 10100, and its full id is then stored.
            if (StringUtils.isNumeric(storedId)) {
                customField = Optional.ofNullable(customFieldManager.getCustomFieldObject(Long.valueOf(storedId)));
            }
            if (!customField.isPresent()) {
                // Fallback by custom field type key. The comparator puts a field whose name
                // matches first, because false sorts before true; otherwise the first field of the
                // type is taken.
                customField = customFieldManager.getCustomFieldObjects().stream()
                        .filter(field -> field.getCustomFieldType() != null
                                && customFieldKey.getId().equals(field.getCustomFieldType().getKey()))
                        .min(Comparator.comparing(field -> !customFieldKey.getName().equals(field.getName())));
            }
            if (customField.isPresent()) {
                // Stores the full field id, not the bare number.
                CustomFieldUtil.storeCustomFieldId(customFieldKey, customField.get().getId());
                LOG.info("Stored custom field id {} for {} (was {})", customField.get().getId(), customFieldKey, storedId);
            } else if (storedId != null) {
                LOG.warn("The stored custom field id {} of {} matches no custom field", storedId, customFieldKey);
            }
        }
        // Null means no failures to report.
        return null;
    }

    @Override
    public String getPluginKey() {
        return PluginUtil.PLUGIN_KEY;
    }
}
