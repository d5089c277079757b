// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.generator.util;

import com.almworks.jira.structure.api.generator.StructureGenerator;

/**
 * Base of the generators.
 */
public abstract class AbstractGenerator implements StructureGenerator {

    /**
     * Base of the extenders.
     */
    public abstract static class Extender extends AbstractGenerator implements StructureGenerator.Extender {
    }
}
