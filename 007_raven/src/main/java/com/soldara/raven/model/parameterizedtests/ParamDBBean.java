/*
 * Active Objects entity, in table Param, for one named test parameter. It stores the parameter's
 * ParamType, an indexed rank and a combinatorial flag. The owning entity is given by a
 * DatasetEntityType plus an entity id and an optional sub-entity id. ParamListLinkDBBean and
 * SelectedValueDBBean refer to these rows.
 */
package com.soldara.raven.model.parameterizedtests;

import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("Param")
public interface ParamDBBean extends Entity {

    String ID = "ID";
    String NAME = "NAME";
    String TYPE = "TYPE";
    String RANK = "RANK";
    String IS_COMBINATORIAL = "IS_COMBINATORIAL";
    String PARAM_ENTITY_TYPE = "PARAM_ENTITY_TYPE";
    String ENTITY_ID = "ENTITY_ID";
    String SUB_ENTITY_ID = "SUB_ENTITY_ID";

    @NotNull
    String getName();
    void setName(String name);

    @NotNull
    ParamType getType();
    void setType(ParamType type);

    @NotNull
    @Indexed
    int getRank();
    void setRank(int rank);

    boolean getIsCombinatorial();
    void setIsCombinatorial(boolean isCombinatorial);

    @NotNull
    DatasetEntityType getParamEntityType();
    void setParamEntityType(DatasetEntityType entity);

    /**
     * The owner id and sub-entity id are indexed so parameters can be looked up by the entity they
     * belong to.
     */
    @Indexed
    long getEntityId();
    void setEntityId(long id);

    @Indexed
    Long getSubEntityId();
    void setSubEntityId(Long id);

}
