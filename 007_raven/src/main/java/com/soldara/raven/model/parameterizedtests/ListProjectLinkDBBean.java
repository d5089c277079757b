/*
 * Active Objects row in table ListProjectLink tying a ParamTestListDBBean to a project;
 * ParamTestListDBBean.getListUsages returns these rows through getList.
 */
package com.soldara.raven.model.parameterizedtests;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("ListProjectLink")
public interface ListProjectLinkDBBean extends Entity {

    String ID = "ID";
    String PROJECT_ID = "PROJECT_ID";
    String LIST_ID = "LIST_ID";

    Long getProjectId();
    void setProjectId(Long projectId);

    @NotNull
    ParamTestListDBBean getList();
    void setList(ParamTestListDBBean paramTestListDBBean);
}
