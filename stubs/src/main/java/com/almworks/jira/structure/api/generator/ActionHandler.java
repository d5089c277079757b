// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.row.StructureRow;

/**
 * Handles the actions of users on the rows a generator made.
 */
public interface ActionHandler {

    /**
     * Where a handler answers: it passes the action on, refuses it or gives its effect.
     */
    interface HandlingContext {

        void yield(String message);

        void block(String message);

        void effect(ActionEffect effect, ActionEffect undo);
    }

    /**
     * The action handler of an extender.
     */
    interface ExtenderActionHandler extends ActionHandler {

        void moveExtension(StructureRow row, StructurePosition from, StructurePosition to, HandlingContext context);

        void reorderExtension(StructureRow row, StructurePosition from, StructurePosition to, HandlingContext context);

        String getAddOptionDescription();

        String getMoveOptionDescription();

        String getReorderOptionDescription();
    }
}
