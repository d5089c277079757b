package com.soldara.raven.rest.internal.customtesttype.action;

/**
 * Where a custom test type option moves within its context's order.
 */
public enum MoveAction {
    /**
     * The constant names are the values requests send, so renaming one breaks clients.
     */
    TO_FIRST, UP, DOWN, TO_LAST
}
