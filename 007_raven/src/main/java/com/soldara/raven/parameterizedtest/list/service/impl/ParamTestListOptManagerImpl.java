package com.soldara.raven.parameterizedtest.list.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.model.parameterizedtests.ParamTestListOptDBBean;
import com.soldara.raven.model.parameterizedtests.SelectedValueDBBean;
import com.soldara.raven.parameterizedtest.list.bean.ParamListOptionBean;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListOptManager;
import com.soldara.raven.repository.parameterizedtests.ParamTestListOptRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamTestListOptManagerImpl implements ParamTestListOptManager {

    private static final Logger LOG = LoggerFactory.getLogger(ParamTestListOptManagerImpl.class);

    private final ActiveObjects activeObjects;
    private final ParamTestListOptRepository optRepository;

    public ParamTestListOptManagerImpl(ActiveObjects activeObjects, ParamTestListOptRepository optRepository) {
        this.activeObjects = activeObjects;
        this.optRepository = optRepository;
    }

    @Override
    public List<ParamListOptionBean> createOptions(List<String> values, int listId) {
        // With 3 stored options, the values ["a", "b"] get ranks 3 and 4. Values are trimmed, but
        // blank and repeated values are not skipped here.
        final int start = countOptions(listId);
        final List<ParamListOptionBean> result = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            result.add(new ParamListOptionBean(optRepository.create(StringUtils.trim(values.get(i)), start + i, listId)));
        }
        return result;
    }

    @Override
    public List<ParamListOptionBean> updateOptions(int listId, CreationScope scope, List<String> values) {
        // Keyed by stored value; when stored values repeat, only the first option is kept in the
        // map.
        final Map<String, ParamTestListOptDBBean> existing = new LinkedHashMap<>();
        for (ParamTestListOptDBBean option : optRepository.findByListId(listId)) {
            existing.putIfAbsent(option.getValue(), option);
        }
        final List<ParamListOptionBean> result = new ArrayList<>();
        int rank = 0;
        for (String value : values) {
            final String trimmed = StringUtils.trim(value);
            // Blank and repeated values (compared after trimming, with case) are skipped without
            // using a rank. [" a", "", "a", "b"] gives "a" rank 0 and "b" rank 1.
            if (StringUtils.isBlank(trimmed) || result.stream().anyMatch(o -> o.getValue().equals(trimmed))) {
                continue;
            }
            // Removing the match keeps that option's id and leaves in the map only the options to
            // delete.
            ParamTestListOptDBBean option = existing.remove(trimmed);
            if (option == null) {
                option = optRepository.create(trimmed, rank, listId);
            } else {
                option.setRank(rank);
                option.save();
            }
            result.add(new ParamListOptionBean(option));
            rank++;
        }
        // Options that no value matched are deleted only after all the kept ones are ranked.
        existing.values().forEach(this::deleteOption);
        LOG.debug("List {} ({}) has {} options", listId, scope, result.size());
        return result;
    }

    @Override
    public int countOptions(int listId) {
        return activeObjects.count(ParamTestListOptDBBean.class,
                Query.select().where(ParamTestListOptDBBean.COLUMN_LIST_ID + " = ?", listId));
    }

    private void deleteOption(ParamTestListOptDBBean option) {
        // The selections of the option take its text and lose the reference before the option is
        // deleted, so none points to a missing row.
        for (SelectedValueDBBean selected : activeObjects.find(SelectedValueDBBean.class,
                Query.select().where(SelectedValueDBBean.OPTION + " = ?", option.getID()))) {
            selected.setValue(option.getValue());
            selected.setOption(null);
            selected.save();
        }
        activeObjects.delete(option);
    }
}
