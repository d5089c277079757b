/*
 * Holds one table row of an example step as an ordered list of cell strings.
 */
package com.soldara.raven.appmigration.beans.testrun.example;

import com.soldara.raven.DoNotObfuscate;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunExampleStepRowBean {
    @JsonProperty
    private final List<String> cells;

    public MigrationTestRunExampleStepRowBean(List<String> cells) {
        // Wraps the list without copying; a null cells list throws NullPointerException.
        this.cells = Collections.unmodifiableList(cells);
    }

    
    public List<String> getCells() {
        return this.cells;
    }
}
