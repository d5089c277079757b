/*
 * Active Objects entity, in table ParamTestListOpt, for one option of a list. Each row has an
 * auto-incremented long key, a required value and rank, and a nullable list id.
 */
package com.soldara.raven.model.parameterizedtests;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

import org.jetbrains.annotations.Nullable;

@Preload
@Table("ParamTestListOpt")
public interface ParamTestListOptDBBean extends RawEntity<Long> {

    String COLUMN_ID = "ID";
    String COLUMN_VALUE = "VALUE";
    String COLUMN_RANK = "RANK";
    String COLUMN_LIST_ID = "LIST_ID";

    @AutoIncrement
    @NotNull
    @PrimaryKey(COLUMN_ID)
    long getID();

    @NotNull
    String getValue();
    void setValue(String value);

    @NotNull
    Integer getRank();
    void setRank(Integer rank);

    /**
     * The list is held as a plain Integer rather than a ParamTestListDBBean reference, so it may
     * be null and is matched through LIST_ID.
     */
    @Nullable
    Integer getListId();
    void setListId(Integer listId);
}
