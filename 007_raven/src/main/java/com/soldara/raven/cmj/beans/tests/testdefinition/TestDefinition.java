package com.soldara.raven.cmj.beans.tests.testdefinition;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The definition of a test version in a configuration export; it carries no properties of its own
 * and unknown ones are skipped when read.
 */
@JsonTypeName("testdefinition")
@org.codehaus.jackson.annotate.JsonTypeName("testdefinition")
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DoNotObfuscate
public class TestDefinition {

    /**
     * Needed by Jackson.
     */
    public TestDefinition() {
    }
}
