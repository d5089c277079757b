/*
 * Active Objects link row associating a numeric scope id with a Template; Template.getScopes
 * gathers these rows through their template reference.
 */
package com.soldara.raven.model.document.generator;

import com.soldara.raven.RavenTypeMarker;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

@RavenTypeMarker
public interface TemplateScope extends Entity {

    String SCOPE_ID = "SCOPE_ID";
    String TEMPLATE_ID = "TEMPLATE_ID";

    @NotNull
    Template getTemplate();
    void setTemplate(Template template);

    @NotNull
    long getScopeId();
    void setScopeId(long idScope);

}
