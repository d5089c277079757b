package com.soldara.raven.model.customfields;

/**
 * A step field of a project together with its per-project settings.
 */
public class StepFieldDefinition {

    private final Field field;
    private final FieldExtCfg settings;

    /**
     * Pairs the field with its settings as given; nothing here checks either for null.
     */
    public StepFieldDefinition(Field field, FieldExtCfg settings) {
        this.field = field;
        this.settings = settings;
    }

    public Field getField() {
        return field;
    }

    public FieldExtCfg getSettings() {
        return settings;
    }
}
