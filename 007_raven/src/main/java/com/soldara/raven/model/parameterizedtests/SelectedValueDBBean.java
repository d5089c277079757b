/*
 * Active Objects entity, in table ParamValue, for a value selected for a ParamDBBean. Each row has
 * an indexed rank and ParamType, an optional reference to a ParamTestListOptDBBean and an optional
 * string value.
 */
package com.soldara.raven.model.parameterizedtests;

import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Table("ParamValue")
public interface SelectedValueDBBean extends RawEntity<Long> {

    /**
     * Some constant names differ from their columns: PARAM is the PARAM_ID foreign key and OPTION
     * is the OPTION_ID foreign key.
     */
    String ID = "ID";
    String PARAM = "PARAM_ID";
    String RANK = "RANK";
    String TYPE = "TYPE";
    String OPTION = "OPTION_ID";
    String VALUE = "VALUE";

    @AutoIncrement
    @NotNull
    @PrimaryKey(ID)
    long getID();

    @Indexed
    @NotNull
    ParamDBBean getParam();
    void setParam(ParamDBBean param);

    @NotNull
    @Indexed
    int getRank();
    void setRank(int rank);

    @Indexed
    @NotNull
    ParamType getType();
    void setType(ParamType type);


    ParamTestListOptDBBean getOption();
    void setOption(ParamTestListOptDBBean option);

    String getValue();
    void setValue(String value);
}
