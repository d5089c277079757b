// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.util;

/**
 * A piece of work run by Structure.
 */
@FunctionalInterface
public interface StructureRunnable {

    void run();

    /** Runs this, then the other. */
    default StructureRunnable andThen(StructureRunnable other) {
        return () -> {
            run();
            other.run();
        };
    }
}
