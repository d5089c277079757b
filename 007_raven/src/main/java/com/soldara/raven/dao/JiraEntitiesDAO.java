package com.soldara.raven.dao;

import com.soldara.raven.RavenComponent;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Reads and cleans host rows: projects, screens, custom fields and properties.
 */
@RavenComponent
public interface JiraEntitiesDAO {

    Set<Long> getProjectIds();

    /**
     * Custom fields found more than once, as pairs.
     */
    List<Pair<Long, String>> findDuplicatedCustomFields();

    /**
     * Deletes the rows that findDuplicatedCustomFields lists.
     */
    void deleteDuplicatedCustomFields();

    List<Pair<Long, String>> findHistoricalProgressProperties();

    /**
     * The screens with the given name.
     */
    Set<String> findScreensByName(String screenName);

    Set<String> findScreenSchemesByName(String screenSchemeName);
}
