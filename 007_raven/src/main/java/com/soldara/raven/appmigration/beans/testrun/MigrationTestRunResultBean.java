/*
 * Immutable JSON record of one result of a test run. It holds name, duration, status and log text,
 * plus read-only lists of examples, hooks, backgrounds and steps from the example bean package. It
 * is the element type of MigrationTestRunBean's results list. Duration is kept as a string here,
 * unlike the long duration in MigrationTestRunExampleBean.
 */
package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.appmigration.beans.testrun.example.MigrationTestRunExampleBackgroundBean;
import com.soldara.raven.appmigration.beans.testrun.example.MigrationTestRunExampleHookBean;
import com.soldara.raven.appmigration.beans.testrun.example.MigrationTestRunExampleStepBean;
import com.soldara.raven.appmigration.beans.testrun.example.MigrationTestRunResultExampleBean;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunResultBean {

    @JsonProperty
    private final String name;

    @JsonProperty
    private final String duration;

    @JsonProperty
    private final String status;

    @JsonProperty
    private final String log;

    /**
     * A boxed Boolean, but the constructor always sets it, so it never serializes as null for
     * instances made here.
     */
    @JsonProperty
    private final Boolean wasImported;

    @JsonProperty
    private final List<MigrationTestRunResultExampleBean> examples;

    @JsonProperty
    private final List<MigrationTestRunExampleHookBean> hooks;

    @JsonProperty
    private final List<MigrationTestRunExampleBackgroundBean> backgrounds;

    @JsonProperty
    private final List<MigrationTestRunExampleStepBean> steps;

    /**
     * examples, hooks, backgrounds and steps must each be non-null, because they are wrapped by
     * Collections.unmodifiableList. Pass empty lists when a result has none. The four strings are
     * stored unchecked.
     */
    public MigrationTestRunResultBean(String name, String duration, String status, String log, List<MigrationTestRunResultExampleBean> examples, List<MigrationTestRunExampleHookBean> hooks, List<MigrationTestRunExampleBackgroundBean> backgrounds, List<MigrationTestRunExampleStepBean> steps) {
        this.name = name;
        this.duration = duration;
        this.status = status;
        this.log = log;
        // No parameter feeds wasImported, so every result built through this constructor reports
        // true.
        this.wasImported = true;
        this.examples = Collections.unmodifiableList(examples);
        this.hooks = Collections.unmodifiableList(hooks);
        this.backgrounds = Collections.unmodifiableList(backgrounds);
        this.steps = Collections.unmodifiableList(steps);
    }

    public String getName() {
        return name;
    }

    public String getDuration() {
        return duration;
    }

    public String getStatus() {
        return status;
    }

    public String getLog() {
        return log;
    }

    public Boolean getWasImported() {
        return wasImported;
    }

    public List<MigrationTestRunResultExampleBean> getExamples() {
        return examples;
    }

    public List<MigrationTestRunExampleHookBean> getHooks() {
        return hooks;
    }

    public List<MigrationTestRunExampleBackgroundBean> getBackgrounds() {
        return backgrounds;
    }

    public List<MigrationTestRunExampleStepBean> getSteps() {
        return steps;
    }
}
