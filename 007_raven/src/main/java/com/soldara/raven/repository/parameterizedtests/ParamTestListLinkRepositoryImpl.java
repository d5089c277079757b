package com.soldara.raven.repository.parameterizedtests;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.parameterizedtests.ListProjectLinkDBBean;

import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class ParamTestListLinkRepositoryImpl implements ParamTestListLinkRepository {

    private final ActiveObjects activeObjects;

    public ParamTestListLinkRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public ListProjectLinkDBBean linkToProject(long projectId, int listId) {
        ListProjectLinkDBBean[] existing = activeObjects.find(ListProjectLinkDBBean.class,
                Query.select().where("PROJECT_ID = ? AND LIST_ID = ?", projectId, listId));
        // The pair is looked up first, so a repeated call does not add a second row. If several
        // rows match, the first one found is returned.
        if (existing.length > 0) {
            return existing[0];
        }
        return activeObjects.create(ListProjectLinkDBBean.class, new DBParam("PROJECT_ID", projectId),
                new DBParam("LIST_ID", listId));
    }

    @Override
    public List<ListProjectLinkDBBean> getProjectLinksByListId(int listId) {
        // The list is empty when no project uses the list. It is built over the found array, so it
        // is fixed-size: adding or removing throws.
        return Arrays.asList(activeObjects.find(ListProjectLinkDBBean.class,
                Query.select().where("LIST_ID = ?", listId)));
    }
}
