package com.soldara.raven.imports.project.ao;

import net.java.ao.RawEntity;

/**
 * Base of the handlers of tables whose rows only point to rows of tables imported before them.
 */
public abstract class AbstractAoEntityImport extends AbstractEntityImport {

    /**
     * The entity class fixes which table this handler takes.
     */
    protected AbstractAoEntityImport(final Class<? extends RawEntity<?>> entityClass) {
        super(entityClass);
    }
}
