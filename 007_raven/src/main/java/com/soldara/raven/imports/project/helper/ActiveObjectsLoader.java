/*
 * Exposes the ActiveObjects service to code that looks it up by this interface.
 */
package com.soldara.raven.imports.project.helper;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.RavenComponent;

@RavenComponent
public interface ActiveObjectsLoader {

  ActiveObjects getActiveObjects();
}
