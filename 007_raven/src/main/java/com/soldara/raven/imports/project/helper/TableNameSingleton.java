/*
 * Resolves the database table name for an Active Objects entity class. The single instance is
 * created on the first getInstance call, which looks up ActiveObjectsLoader through OSGi to get
 * the ActiveObjects service. Each getTableName call then asks that service's entity manager for
 * its table name converter.
 */
package com.soldara.raven.imports.project.helper;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.util.ActiveObjectsUtil;

import net.java.ao.ActiveObjectsException;
import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

@RavenComponent
public class TableNameSingleton {

  private static TableNameSingleton instance;
  private ActiveObjects activeObjects;

  private TableNameSingleton() {
    final ActiveObjectsLoader loader = ComponentAccessor.getOSGiComponentInstanceOfType(ActiveObjectsLoader.class);
    this.activeObjects = loader.getActiveObjects();
  }

  public static TableNameSingleton getInstance() {
    if (instance == null) {
      instance = new TableNameSingleton();
    }
    return instance;
  }

  /**
   * Throws ActiveObjectsException instead of returning null when no entity manager can be reached.
   */
  public String getTableName(final Class<? extends RawEntity<?>> clazz) {
    final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(this.activeObjects);
    if (entityManager == null) {
      throw new ActiveObjectsException("Entity manager not found");
    }
    return entityManager.getTableNameConverter().getName(clazz);
  }
}
