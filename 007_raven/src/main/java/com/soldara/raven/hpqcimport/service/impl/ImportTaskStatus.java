package com.soldara.raven.hpqcimport.service.impl;

/**
 * The state of an import task: none running, or one running.
 */
public enum ImportTaskStatus {
    READY,
    /**
     * Set while the single allowed task runs in the background.
     */
    RUNNING
}
