/*
 * Active Objects link row in table ParamListLink joining a ParamDBBean to a ParamTestListDBBean;
 * neither reference is marked @NotNull.
 */
package com.soldara.raven.model.parameterizedtests;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("ParamListLink")
public interface ParamListLinkDBBean extends Entity {

    String PARAM_ID = "PARAM_ID";
    String PARAM_TEST_LIST_ID = "PARAM_TEST_LIST_ID";

    ParamDBBean getParam();
    void setParam(ParamDBBean param);

    ParamTestListDBBean getParamTestList();
    void setParamTestList(ParamTestListDBBean paramTestList);

}
