package com.soldara.raven.model.customfields;

/**
 * A native step field together with its per-project settings.
 */
public class FieldConfig2 {

    private final FieldExtCfg extCfg;
    private final NativeField nativeField;

    /**
     * Holds both references as given; nothing here checks either for null.
     */
    public FieldConfig2(FieldExtCfg extCfg, NativeField nativeField) {
        this.extCfg = extCfg;
        this.nativeField = nativeField;
    }

    public FieldExtCfg getExtCfg() {
        return extCfg;
    }

    public NativeField getNativeField() {
        return nativeField;
    }
}
