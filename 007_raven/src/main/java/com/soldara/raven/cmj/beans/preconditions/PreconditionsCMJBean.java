/*
 * Wraps one map from a Long key to lists of precondition link beans for JSON transfer. There is no
 * setter, so the map comes either from the constructor or from Jackson writing the annotated field
 * directly.
 */
package com.soldara.raven.cmj.beans.preconditions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.cmj.beans.links.RavenPreconditionLinkCMJBean;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The type name only matters where polymorphic typing is enabled. Unknown JSON properties are
 * skipped on read, and a null map is left out of the output.
 */
@JsonTypeName("preconditionsissues")
@org.codehaus.jackson.annotate.JsonTypeName("preconditionsissues")
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DoNotObfuscate
public class PreconditionsCMJBean {
    
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Map<Long, List<RavenPreconditionLinkCMJBean>> preconditions;
    
    public PreconditionsCMJBean() {
        
    }
    
    public PreconditionsCMJBean(final Map<Long, List<RavenPreconditionLinkCMJBean>> preconditions) {
        // The caller's map is stored as given, so later changes to it show through
        // getPreconditions().
        this.preconditions = preconditions;
    }

    public Map<Long, List<RavenPreconditionLinkCMJBean>> getPreconditions() {
        return preconditions;
    }
}
