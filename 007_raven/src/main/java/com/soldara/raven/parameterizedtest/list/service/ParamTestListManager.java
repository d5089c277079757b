package com.soldara.raven.parameterizedtest.list.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.model.parameterizedtests.ListProjectLinkDBBean;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListDBBean;
import com.soldara.raven.parameterizedtest.list.bean.ParamListOptionBean;
import com.soldara.raven.parameterizedtest.list.bean.ParamTestListBean;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Stores the parameter value lists. A project list is linked to its project when created; a global list is
 * linked to each project that references it.
 */
@RavenComponent
public interface ParamTestListManager {

    /** Creates a project or global list; empty for any other scope. */
    Optional<ParamTestListBean> createList(String name, long projectId, CreationScope scope);

    /** Renames the list; empty when it does not exist. */
    Optional<ParamTestListBean> updateList(ParamTestListBean listBean);

    /**
     * The stored list, or empty when no list has that id.
     */
    Optional<ParamTestListDBBean> getListById(int id);

    /** The list of that name (ignoring case) among the lists available in the project. */
    Optional<ParamTestListBean> getListByName(String name, Long projectId);

    boolean listExists(int id);

    /** The lists linked to the project (its own and the global lists it references), with their options. */
    List<ParamTestListBean> getListsByProject(long projectId);

    /** The project lists created in the project. */
    List<ParamTestListBean> findByProjectId(long projectId);

    /**
     * All lists of global scope with their options, whether or not a project references them.
     */
    List<ParamTestListBean> getGlobalLists();

    /** The options of the list, by rank. */
    List<ParamListOptionBean> getListOptions(int listId);

    /** The dataset parameters that take their values from the list; for a project scope, those of the project. */
    List<ParamDBBean> getListParameters(Integer listId, Long entityId, CreationScope scope);

    /**
     * The parameters of all the lists. Null ids are skipped and a repeated id is read once; an id
     * outside the int range throws ArithmeticException.
     */
    List<ParamDBBean> getParametersByListIds(List<Long> listIds, Long entityId, CreationScope scope);

    /** The projects the list is linked to. */
    List<Long> getProjectIds(int listId);

    /**
     * True when the list is linked to the project, which covers both its own lists and the global
     * lists it references.
     */
    boolean isAvailableInProject(int listId, long projectId);

    /** The links of the project to lists of the scope. */
    Stream<ListProjectLinkDBBean> findByScope(long projectId, CreationScope scope);

    /** The links of the project to lists. */
    Stream<ListProjectLinkDBBean> findLists(long projectId);

    /**
     * The list of the link; empty for a null link or a link without a list.
     */
    Optional<ParamTestListDBBean> getEntity(ListProjectLinkDBBean link);

    /**
     * Deletes the list, its options and links; the parameters that used it keep their values as text.
     */
    void deleteList(ParamTestListDBBean list);

    /**
     * Deletes each stored list once; null, repeated and unknown ids are skipped.
     */
    void deleteByIds(List<Integer> listIds);

    default boolean exists(int id) {
        return listExists(id);
    }
}
