/*
 * Exposes the plugin key constant, the Active Objects store and the test step service to other
 * components.
 */
package com.soldara.raven.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.RavenComponent;

@RavenComponent
public interface RavenPluginComponent {

    String PLUGIN_KEY = "com.soldara.plugins.xray";

    ActiveObjects getActiveObjects();

    TestStepService getTestStepService();
}
