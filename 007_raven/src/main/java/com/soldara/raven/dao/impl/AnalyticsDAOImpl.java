/*
 * Keeps a usage counter for each event type in an ActiveObjects table, one row per event keyed by
 * the enum name, and lists all counters. incrementCount holds a cluster lock across the read,
 * increment and save, and creates the row with a count of one on first use. Both methods fetch the
 * EntityManager through ActiveObjectsUtil and throw ActiveObjectsException when none is available.
 */
package com.soldara.raven.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.soldara.raven.dao.AnalyticsDAO;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.model.AnalyticsEntry;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.ActiveObjectsException;
import net.java.ao.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsDAOImpl implements AnalyticsDAO {
    
    private final Logger logger = LoggerFactory.getLogger(AnalyticsDAOImpl.class);
    
    private final ActiveObjects activeObjects;
    // cluster-wide lock around the read-increment-save of a counter
    private final ClusterLock atomicityLock;
    
    public AnalyticsDAOImpl(final ActiveObjects activeObjects, final ClusterLockService clusterLockService) {
        this.activeObjects = activeObjects;
        // The lock name comes only from the class name, so every instance on every node asks for
        // the same lock.
        atomicityLock = clusterLockService.getLockForName(AnalyticsDAOImpl.class.getName() + ".atomicityLock");
    }

    @Override
    public void incrementCount(AnalyticsEventType event) {
        // The lock is taken before the try, so the unlock in finally runs only once the lock is
        // held. An ActiveObjectsException thrown below also passes through finally, which releases
        // the lock.
        atomicityLock.lock();
        try {
            final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(activeObjects);
            if(entityManager == null){
                logger.error("Entity manager is null");
                throw new ActiveObjectsException("Error loading Entity Manager");
            }
    
            try {
                // Looks the row up by its primary key, the event's enum name. For example, the
                // first call for an event finds nothing and goes to createEntry, and the next call
                // finds count 1 and stores 2.
                final AnalyticsEntry entry = entityManager.get(AnalyticsEntry.class, event.name());
    
                if(entry != null){
                    entry.setCount(entry.getCount() + 1);
                    entry.save();
                } else {
                    createEntry(event, entityManager);
                }    
            } catch (SQLException e) {
                // The SQLException is logged and not rethrown, so this increment is dropped and
                // the caller sees normal completion.
                logger.error("An error occured while getting analytics count for '{}", event.name(), e);
            }
        } finally {
            atomicityLock.unlock();
        }
        
    }
    private void createEntry(AnalyticsEventType event, final EntityManager entityManager) throws SQLException {
        Map<String, Object> entry = new HashMap<String,Object>(2);
        entry.put("KEY", event.name());
        entry.put("DESCRIPTION", event.getDescription());
        // The cast boxes the value as a Long rather than an Integer for the count column.
        entry.put("COUNT", (long) 1);
        
        AnalyticsEntry newEntry = entityManager.create(AnalyticsEntry.class, entry);
        newEntry.save();
    }

    @Override
    public List<AnalyticsEntry> getEntries() throws SQLException{
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(activeObjects);
        if(entityManager == null){
            throw new ActiveObjectsException("Error loading Entity Manager");
        }
        
        try{
            // find returns an array of all rows, which is wrapped read-only so callers cannot add
            // to or remove from the list.
            return Collections.unmodifiableList(Arrays.asList(entityManager.find(AnalyticsEntry.class)));
        } catch(SQLException e){
            logger.error("An error occurred while getting analytics entities",e);
            throw e;
        }
    }
}
