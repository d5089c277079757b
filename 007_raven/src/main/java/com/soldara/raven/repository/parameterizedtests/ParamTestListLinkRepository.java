package com.soldara.raven.repository.parameterizedtests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.parameterizedtests.ListProjectLinkDBBean;

import java.util.List;

/**
 * The projects that use each global value list.
 */
@RavenComponent
public interface ParamTestListLinkRepository {

    /**
     * A repeated call for the same project and list returns the link already stored instead of
     * adding another.
     */
    ListProjectLinkDBBean linkToProject(long projectId, int listId);

    List<ListProjectLinkDBBean> getProjectLinksByListId(int listId);
}
