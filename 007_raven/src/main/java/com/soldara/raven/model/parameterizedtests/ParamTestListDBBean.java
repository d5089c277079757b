/*
 * Active Objects entity, in table ParamTestList, for a named parameter list tagged with the
 * CreationScope it was created in. getListUsages has no setter; it returns the
 * ListProjectLinkDBBean rows whose getList points to this list.
 */
package com.soldara.raven.model.parameterizedtests;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("ParamTestList")
public interface ParamTestListDBBean extends Entity {

    String COLUMN_ID = "ID";
    String COLUMN_NAME = "NAME";
    String COLUMN_CREATION_SCOPE = "CREATION_SCOPE";

    @NotNull
    String getName();
    void setName(String name);

    @NotNull
    CreationScope getCreationScope();
    void setCreationScope(CreationScope creationScope);

    @OneToMany(reverse = "getList")
    ListProjectLinkDBBean[] getListUsages();
}
