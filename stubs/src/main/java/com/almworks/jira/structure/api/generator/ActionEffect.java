// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.util.StructureRunnable;

/**
 * The change an action on a structure makes to the items.
 */
public interface ActionEffect {

    void apply(EffectContext context);

    /**
     * Where an effect reports its work or refuses.
     */
    interface EffectContext {

        /** Refuses the effect with a message. */
        void block(String message);

        /** Skips this part of the effect with a message, letting the rest go on. */
        void yield(String message);

        /** Records the work of the effect with its description. */
        void effect(String description, StructureRunnable effect);
    }
}
