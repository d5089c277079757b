package com.soldara.raven.rest.internal.customtesttype.bean;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.rest.internal.customtesttype.action.MoveAction;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Moves a custom test type option within its context.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateCustomTestTypeRankBean {

    @JsonProperty
    private long contextId;
    @JsonProperty
    private long customTestTypeId;
    /**
     * Read from the constant name, such as "UP", and null when the request omits it. The ids are
     * primitives and default to 0.
     */
    @JsonProperty
    private MoveAction moveAction;

    public long getContextId() {
        return contextId;
    }

    public long getCustomTestTypeId() {
        return customTestTypeId;
    }

    public MoveAction getMoveAction() {
        return moveAction;
    }
}
