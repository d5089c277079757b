package com.soldara.raven.rest.internal.customtesttype.bean;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Whether the other field has a context to copy, and its id (-1 when none).
 */
@DoNotObfuscate
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CopyTestTypeBean {

    /**
     * Field visibility is ANY, so these fields are serialized directly under their own names,
     * whatever the getters are called.
     */
    private final boolean copyAvailable;
    private final long contextId;

    public CopyTestTypeBean(boolean copyAvailable, long contextId) {
        this.copyAvailable = copyAvailable;
        this.contextId = contextId;
    }

    public boolean isCopyAvailable() {
        return copyAvailable;
    }

    public long getContextId() {
        return contextId;
    }
}
