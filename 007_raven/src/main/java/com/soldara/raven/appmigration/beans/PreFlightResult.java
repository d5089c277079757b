/*
 * Records the outcome of one pre-flight check for JSON output: a success flag plus target and
 * source error maps from an ID to its related IDs. It can only be built through ok, which gives
 * empty maps, or fail, which takes collected Guava multimaps.
 */
package com.soldara.raven.appmigration.beans;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.soldara.raven.DoNotObfuscate;

import java.util.Collection;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class PreFlightResult {

    @JsonProperty
    private final PreFlightCheckType check;

    @JsonProperty
    private final boolean success;

    @JsonProperty
    private final Map<Long, Collection<Long>> targetErrors;

    @JsonProperty
    private final Map<Long, Collection<Long>> sourceErrors;

    public static PreFlightResult ok(PreFlightCheckType check) {
        // create(0, 0) sizes each multimap for zero keys and zero values per key, since a passing
        // check carries no errors.
        return new PreFlightResult(true, check, ArrayListMultimap.create(0, 0), ArrayListMultimap.create(0, 0));
    }

    public static PreFlightResult fail(PreFlightCheckType check, Multimap<Long, Long> targetErrors,
                                       Multimap<Long, Long> sourceErrors) {
        return new PreFlightResult(false, check, targetErrors, sourceErrors);
    }

    private PreFlightResult(boolean success, PreFlightCheckType check, Multimap<Long, Long> targetErrors,
                            Multimap<Long, Long> sourceErrors) {
        this.success = success;
        this.check = check;

        // asMap returns a live view, so entries added to the passed multimap after construction
        // still appear here; a null multimap throws NullPointerException at this call.
        this.targetErrors = targetErrors.asMap();
        this.sourceErrors = sourceErrors.asMap();
    }

    public boolean isSuccessful() {
        return success;
    }

    public Map<Long, Collection<Long>> getTargetErrors() {
        return targetErrors;
    }

    public Map<Long, Collection<Long>> getSourceErrors() {
        return sourceErrors;
    }

    public PreFlightCheckType getCheck() {
        return check;
    }
}
