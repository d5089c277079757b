package com.soldara.raven.customfield.service;

import com.soldara.raven.RavenComponent;

/**
 * Runs custom field updates outside the caller's thread.
 */
@RavenComponent
public interface BackgroundCustomFieldUpdater {

    /**
     * The runnable may run after this returns, so it must not rely on state of the caller's
     * thread.
     */
    void runInBackground(Runnable runnable);
}
