package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.customtesttype.CustomTestType;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;

public class CustomTestTypeRepositoryImpl implements CustomTestTypeRepository {

    private final ActiveObjects activeObjects;

    public CustomTestTypeRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public CustomTestType create(long optionId, String kind) {
        // Column names are literals here, so they must match the entity's column names.
        return activeObjects.create(CustomTestType.class, new DBParam("OPTION_ID", optionId),
                new DBParam("KIND", kind));
    }

    @Override
    public Optional<CustomTestType> findById(Long id) {
        // Null gives empty without a query; the id is narrowed with intValue.
        return id == null ? Optional.empty()
                : Optional.ofNullable(activeObjects.get(CustomTestType.class, id.intValue()));
    }

    @Override
    public Optional<CustomTestType> findByOptionId(long optionId) {
        // With no order given, the database decides which row comes back when an option has
        // several.
        return Arrays.stream(activeObjects.find(CustomTestType.class,
                Query.select().where("OPTION_ID = ?", optionId).limit(1))).findFirst();
    }

    @Override
    public List<CustomTestType> findByOptionIds(Set<Long> optionIds) {
        // Null or empty returns without a query.
        if (CollectionUtils.isEmpty(optionIds)) {
            return Collections.emptyList();
        }
        return ActiveObjectsUtil.findWithList(activeObjects, CustomTestType.class, null, "OPTION_ID",
                optionIds.toArray());
    }

    @Override
    public List<CustomTestType> findByKind(String kind) {
        return Arrays.asList(activeObjects.find(CustomTestType.class, Query.select().where("KIND = ?", kind)));
    }

    @Override
    public void deleteByOptionId(Long optionId) {
        activeObjects.deleteWithSQL(CustomTestType.class, "OPTION_ID = ?", optionId);
    }
}
