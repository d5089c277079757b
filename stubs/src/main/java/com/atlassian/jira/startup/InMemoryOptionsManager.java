// Stand-in for the Jira host: in-memory options of select custom fields.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Holds the options created through it, each stored with the next id, for a field configuration and under an
 * optional parent option. A configuration's options are ordered by sequence among their siblings (incrementing the
 * sequence moves an option later, decrementing earlier); moving an option renumbers its siblings 0, 1, 2, ...
 */
public class InMemoryOptionsManager implements OptionsManager {

    private final Map<Long, StoredOption> options = new TreeMap<>();
    private long nextId = 10000;

    @Override
    public synchronized List<Option> getAllOptions() {
        return new ArrayList<>(options.values());
    }

    @Override
    public synchronized Options getOptions(FieldConfig fieldConfig) {
        return new ConfigOptions(fieldConfig);
    }

    @Override
    public synchronized Option createOption(FieldConfig fieldConfig, Long parentOptionId, Long sequence, String value) {
        long id = nextId++;
        StoredOption option = new StoredOption(id, fieldConfig, parentOptionId, sequence, value);
        options.put(id, option);
        HostTables.write(HostTables.sql("INSERT INTO customfieldoption (id, customfield, customvalue) VALUES (?, ?, ?)", id,
                fieldConfig == null || fieldConfig.getCustomField() == null ? null : fieldConfig.getCustomField().getIdAsLong(), value));
        return option;
    }

    @Override
    public synchronized Option findByOptionId(Long optionId) {
        return optionId == null ? null : options.get(optionId);
    }

    @Override
    public synchronized void deleteOptionAndChildren(Option option) {
        for (Option child : option.getChildOptions()) {
            deleteOptionAndChildren(child);
        }
        options.remove(option.getOptionId());
        HostTables.write(HostTables.sql("DELETE FROM customfieldoption WHERE id = ?", option.getOptionId()));
    }

    @Override
    public synchronized void disableOption(Option option) {
        stored(option).disabled = true;
    }

    @Override
    public synchronized void enableOption(Option option) {
        stored(option).disabled = false;
    }

    @Override
    public synchronized void setValue(Option option, String value) {
        stored(option).value = value;
        HostTables.write(HostTables.sql("UPDATE customfieldoption SET customvalue = ? WHERE id = ?", value, option.getOptionId()));
    }

    private StoredOption stored(Option option) {
        StoredOption stored = options.get(option.getOptionId());
        if (stored == null) {
            throw new IllegalArgumentException("No option with id " + option.getOptionId());
        }
        return stored;
    }

    private synchronized List<Option> siblings(Long configId, Long parentOptionId) {
        return options.values().stream()
                .filter(o -> Objects.equals(o.configId(), configId) && Objects.equals(o.parentOptionId, parentOptionId))
                .sorted(Comparator.comparing((StoredOption o) -> o.sequence == null ? Long.MAX_VALUE : o.sequence)
                        .thenComparing(o -> o.id))
                .collect(Collectors.toList());
    }

    private class StoredOption implements Option {

        private final Long id;
        private final FieldConfig fieldConfig;
        private final Long parentOptionId;
        private Long sequence;
        private String value;
        private boolean disabled;

        StoredOption(Long id, FieldConfig fieldConfig, Long parentOptionId, Long sequence, String value) {
            this.id = id;
            this.fieldConfig = fieldConfig;
            this.parentOptionId = parentOptionId;
            this.sequence = sequence;
            this.value = value;
        }

        Long configId() {
            return fieldConfig == null ? null : fieldConfig.getId();
        }

        @Override
        public Long getOptionId() {
            return id;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public Boolean getDisabled() {
            return disabled;
        }

        @Override
        public Long getSequence() {
            return sequence;
        }

        @Override
        public FieldConfig getRelatedCustomField() {
            return fieldConfig;
        }

        @Override
        public Option getParentOption() {
            return findByOptionId(parentOptionId);
        }

        @Override
        public List<Option> getChildOptions() {
            return siblings(configId(), id);
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /** The options of one field configuration, in order: each root option, then its children. */
    private class ConfigOptions extends ArrayList<Option> implements Options {

        private final FieldConfig fieldConfig;

        ConfigOptions(FieldConfig fieldConfig) {
            this.fieldConfig = fieldConfig;
            reload();
        }

        private void reload() {
            clear();
            for (Option root : getRootOptions()) {
                add(root);
                addAll(root.getChildOptions());
            }
        }

        @Override
        public List<Option> getRootOptions() {
            return siblings(fieldConfig.getId(), null);
        }

        @Override
        public Option getOptionById(Long optionId) {
            return stream().filter(o -> o.getOptionId().equals(optionId)).findFirst().orElse(null);
        }

        @Override
        public Option getOptionForValue(String value, Long parentOptionId) {
            return siblings(fieldConfig.getId(), parentOptionId).stream().filter(o -> o.getValue().equalsIgnoreCase(value))
                    .findFirst().orElse(null);
        }

        @Override
        public void moveToStartSequence(Option option) {
            move(option, 0);
        }

        @Override
        public void incrementSequence(Option option) {
            move(option, siblingsOf(option).indexOf(option) + 1);
        }

        @Override
        public void decrementSequence(Option option) {
            move(option, siblingsOf(option).indexOf(option) - 1);
        }

        @Override
        public void moveToLastSequence(Option option) {
            move(option, siblingsOf(option).size() - 1);
        }

        private List<Option> siblingsOf(Option option) {
            return siblings(fieldConfig.getId(), stored(option).parentOptionId);
        }

        /** Puts the option at that place among its siblings (kept within the list) and renumbers them. */
        private void move(Option option, int place) {
            synchronized (InMemoryOptionsManager.this) {
                List<Option> siblings = new ArrayList<>(siblingsOf(option));
                siblings.remove(option);
                siblings.add(Math.max(0, Math.min(place, siblings.size())), option);
                for (int i = 0; i < siblings.size(); i++) {
                    stored(siblings.get(i)).sequence = (long) i;
                }
            }
            reload();
        }
    }
}
