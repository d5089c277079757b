/*
 * Active Objects link row attaching a string entity id to a Template; Template.getEntities
 * collects these rows through the TEMPLATE_ID foreign key set by setTemplate.
 */
package com.soldara.raven.model.document.generator;

import com.soldara.raven.RavenTypeMarker;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

@RavenTypeMarker
public interface TemplateEntity extends Entity {

    String ENTITY_ID = "ENTITY_ID";
    String TEMPLATE_ID = "TEMPLATE_ID";

    @NotNull
    Template getTemplate();
    void setTemplate(Template template);

    @NotNull
    String getEntityId();
    void setEntityId(String entityId);
}
