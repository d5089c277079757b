/*
 * Holds the ActiveObjects service received through its constructor and returns that same instance
 * from every getActiveObjects call; it keeps no other state.
 */
package com.soldara.raven.imports.project.helper;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.RavenComponent;

@RavenComponent
public class ActiveObjectsLoaderImpl implements ActiveObjectsLoader {

  private final ActiveObjects activeObjects;

  public ActiveObjectsLoaderImpl(
      final ActiveObjects activeObjects
  ) {
    this.activeObjects = activeObjects;
  }

  @Override
  public ActiveObjects getActiveObjects() {
    return this.activeObjects;
  }
}
