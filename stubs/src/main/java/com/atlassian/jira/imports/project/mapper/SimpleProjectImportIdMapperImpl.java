// Stand-in for the Jira host API (com.atlassian.jira.imports.project.mapper).
package com.atlassian.jira.imports.project.mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SimpleProjectImportIdMapperImpl implements ProjectImportIdMapper
{
    private final Map<String, String> mappedIds = new HashMap<>();
    private final Map<String, String> keys = new HashMap<>();

    @Override
    public void mapValue(String oldId, String newId)
    {
        mappedIds.put(oldId, newId);
    }

    public void registerOldValue(String oldId, String key)
    {
        keys.put(oldId, key);
    }

    @Override
    public String getMappedId(String oldId)
    {
        return mappedIds.get(oldId);
    }

    @Override
    public String getKey(String oldId)
    {
        return keys.get(oldId);
    }

    @Override
    public Collection<String> getAllMappedIds()
    {
        return new ArrayList<>(mappedIds.values());
    }
}
