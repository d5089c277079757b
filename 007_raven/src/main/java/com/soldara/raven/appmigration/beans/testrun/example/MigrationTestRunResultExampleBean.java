/*
 * Top of the example-result tree: a status, duration and line value, plus the hooks, backgrounds
 * and steps built from the other beans in this package. The constructor wraps all three lists
 * read-only, so none of them may be null, and the getters hand back those views.
 */
package com.soldara.raven.appmigration.beans.testrun.example;

import com.soldara.raven.DoNotObfuscate;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunResultExampleBean {
	@JsonProperty
    private final String status;
    
	@JsonProperty
    private final double duration;
    
    @JsonProperty
    private final boolean wasImported;
    
    /**
     * line is a double, so it is written as a JSON number with a fractional part even for whole
     * values, for example 12.0 rather than 12.
     */
    @JsonProperty
    private final double line;
    
    @JsonProperty
    private final List<MigrationTestRunExampleHookBean> hooks;
    
    @JsonProperty
    private final List<MigrationTestRunExampleBackgroundBean> backgrounds;
    
    @JsonProperty
    private final List<MigrationTestRunExampleStepBean> steps;

    public MigrationTestRunResultExampleBean(
    		String status, 
    		double duration, 
    		double line, 
    		List<MigrationTestRunExampleHookBean> hooks, 
    		List<MigrationTestRunExampleBackgroundBean> backgrounds, 
    		List<MigrationTestRunExampleStepBean> steps
    		) {
        this.status = status;
        this.duration = duration;
        // wasImported has no constructor parameter and is true for every instance; its getter is
        // isWasImported, and the field gives the JSON key wasImported.
        this.wasImported = true;
        this.line = line;
        this.hooks = Collections.unmodifiableList(hooks);
        this.backgrounds = Collections.unmodifiableList(backgrounds);
        this.steps = Collections.unmodifiableList(steps);
    }

    
    public String getStatus() {
        return this.status;
    }

    
    public double getDuration() {
        return this.duration;
    }

    
    public boolean isWasImported() {
        return this.wasImported;
    }

    
    public double getLine() {
        return this.line;
    }

    
    public List<MigrationTestRunExampleHookBean> getHooks() {
        return this.hooks;
    }

    
    public List<MigrationTestRunExampleBackgroundBean> getBackgrounds() {
        return this.backgrounds;
    }

    
    public List<MigrationTestRunExampleStepBean> getSteps() {
        return this.steps;
    }
}
