package com.soldara.raven.model;

import net.java.ao.Entity;

/**
 * A single row table whose only use is to reach the EntityManager through getEntityManager.
 */
public interface DbProvider extends Entity {
}
